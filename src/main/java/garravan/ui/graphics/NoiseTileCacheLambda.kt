/*
 * Packs many unrelated small closures into one callable class. The constructor captures two
 * untyped values and a selector byte, and invoke casts both values to whatever the chosen branch
 * expects. So a selector paired with the wrong captured values fails only when invoked, with a
 * ClassCastException. Branches that only act return Unit, while the others return accessibility
 * nodes, color transitions, bodies, booleans or rectangles. Selector 0 drives a NoiseTileCache and
 * works with that class's settle.
 */
package garravan.ui.graphics

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivityExternalSyntheticLambda11
import app.garravan.reverb.R
import garravan.ui.reverb.settings.ReverbRetentionInputView
import app.garravan.reverb.nativeui.SettingsRetentionSection
import kotlin.jvm.internal.Ref
import garravan.ui.animation.UpdatableScrollAnimation
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeDeterminateLinearProgress
import garravan.ui.components.NativeIndeterminateLinearProgress
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.geometry.Rect
import garravan.ui.reverb.CaptureClearProgressBody
import garravan.ui.reverb.`IncidentBody$$ExternalSyntheticLambda0`
import garravan.ui.reverb.IncidentsEmptyContent
import garravan.ui.reverb.NativeRangeTimelineInput
import garravan.ui.reverb.`NativeRangeTimelineInput$WaveformGesture`
import garravan.ui.reverb.NativeSingleLineInputConfiguration
import garravan.ui.reverb.ReverbAboutContentView
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIncidentClearSheet
import garravan.ui.reverb.ReverbIncidentGroupHeading
import garravan.ui.reverb.ReverbIncidentsContentView
import garravan.ui.reverb.ReverbLibraryRevealLayer
import garravan.ui.reverb.ReverbSheetButtonLambda3
import garravan.ui.reverb.ReverbSingleLineInputView
import garravan.ui.reverb.ReverbTitledTopBarLayout
import garravan.ui.reverb.onboarding.OnboardingPermission
import garravan.ui.reverb.settings.CompressionBody
import garravan.ui.reverb.settings.ReverbOutputCompressionView
import garravan.ui.reverb.settings.ReverbQuickTileEditor
import garravan.ui.scroll.NativeContentInViewOwner
import garravan.ui.text.ParagraphIntrinsics
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeActionDescriptionView
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.ParagraphView

/** One of several small closures, chosen by [classId], over the captured [first] and [second] values. */
class NoiseTileCacheLambda(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? =
        when (classId.toInt()) {
            0 -> {
                val cache = first as NoiseTileCache
                val onSettled = second as () -> Unit
                // The unlocked pre-check avoids running generate once the cache is retired or
                // settled. Settle checks both again under the lock, so losing a race to another
                // settle or to retirement discards this result and skips onSettled.
                if (!cache.retired && cache.terminal == null) {
                    // runCatching captures any Throwable from generate, so a failure becomes a
                    // failed Result instead of escaping here.
                    val result = runCatching { cache.generate() }
                    if (cache.settle(result)) onSettled()
                    // Fatal VM errors are never swallowed into the stored result.
                    val error = result.exceptionOrNull()
                    // This check runs after settle, so a fatal error is still stored as the
                    // terminal result and onSettled still fires before the error is rethrown.
                    if (error != null && (error is VirtualMachineError || error is ThreadDeath)) throw error
                }
                Unit
            }
            1 -> {
                val body = first as CaptureClearProgressBody
                // Branches 1 and 2 differ only in the progress view type, and both yield the
                // present value of the node that the host's accessibility returns.
                body.host.accessibility.sourceNode(second as NativeDeterminateLinearProgress, 0f).present
            }
            2 -> {
                val body = first as CaptureClearProgressBody
                body.host.accessibility.sourceNode(second as NativeIndeterminateLinearProgress, 0f).present
            }
            // Applies the captured node factory to the empty content's loading member; branches 11
            // and 19 follow the same pattern with other members.
            3 -> (first as (Any?) -> NativeSourceAccessibilityNode)((second as IncidentsEmptyContent).loading)
            4 -> {
                val input = first as NativeRangeTimelineInput
                val gesture = second as `NativeRangeTimelineInput$WaveformGesture`
                input.actions.beginBoundaryScrub(gesture.target)
                Unit
            }
            5 -> {
                val view = first as ReverbAboutContentView
                // A true result from the captured check clears linkOpenFailed and false sets it,
                // and this assignment happens before setLinkError is called.
                view.linkOpenFailed = !(second as () -> Boolean)()
                view.setLinkError()
                Unit
            }
            6 -> {
                val heading = first as ReverbIncidentGroupHeading
                val context = second as Context
                val canMutate = heading.canMutate
                // canMutate is passed in two argument positions, and the selection error text is
                // resolved from the given context each time this branch runs.
                NativeMergedRowAccessibilityState(
                    canMutate, null, null, heading.children, null, null, false, canMutate,
                    context.getString(R.string.reverb_incident_select_error), false, null, true, emptyList()
                )
            }
            7 -> {
                val view = first as ReverbIncidentsContentView
                val sheetRef = second as Ref.ObjectRef<ReverbIncidentClearSheet?>
                val clearSheet = view.clearSheet
                // A reference that was never filled raises UninitializedPropertyAccessException,
                // as reading an unset lateinit would.
                val sheet = sheetRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property sheet has not been initialized")
                // Only the sheet this closure was made for is dismissed; if the view now holds
                // another sheet, or none, nothing changes.
                if (clearSheet === sheet) {
                    // The field is cleared before close, so the view no longer refers to the sheet
                    // while it closes.
                    view.clearSheet = null
                    clearSheet?.close()
                }
                Unit
            }
            8 -> {
                val layer = first as ReverbLibraryRevealLayer
                val palette = (second as ReverbEnvironment).theme.palette as NativeColorScheme
                // Both colors are read now, so the transition runs from the theme background to
                // the scrim color as they stand at invoke time.
                val colors = intArrayOf(palette.background, layer.scrimPaint.color)
                ViewColorTransition(layer, colors, `IncidentBody$$ExternalSyntheticLambda0`(layer, 14) as () -> Unit, null)
            }
            9 -> {
                val view = first as ReverbSingleLineInputView
                val configuration = second as NativeSingleLineInputConfiguration
                val colors = intArrayOf(
                    configuration.textColor,
                    configuration.selectionBackgroundColor,
                    configuration.cursorColor,
                    configuration.selectionHandleColor
                )
                ViewColorTransition(view, colors, view::applyColors, null)
            }
            10 -> {
                (first as (ReverbTitledTopBarLayout) -> Any?)(second as ReverbTitledTopBarLayout)
                // The callback's own result is dropped and Unit returned, as in branch 12.
                Unit
            }
            11 -> (first as (Any?) -> NativeSourceAccessibilityNode)((second as NativeMaterialButtonView).label)
            12 -> {
                (first as (OnboardingPermission) -> Any?)(second as OnboardingPermission)
                Unit
            }
            13 -> {
                val context = first as Context
                val view = second as ReverbOutputCompressionView
                // A new CompressionBody is built on every call, from the view's current state,
                // environment and parentInterested values.
                CompressionBody(context, view.state, view.environment, view.parentInterested, ReverbSheetButtonLambda3(view, 8))
            }
            14 -> {
                val editor = first as ReverbQuickTileEditor
                // The && short-circuits, so the captured function is never called while
                // controlsEnabled is false; when it is called, only a non-null result counts as
                // true.
                editor.controlsEnabled && (second as () -> Any?)() != null
            }
            15 -> {
                val view = first as ReverbRetentionInputView
                // The palette must be a NativeColorScheme or the cast throws; the transition
                // colors are onSurface followed by primary.
                val palette = (second as ReverbEnvironment).theme.palette as NativeColorScheme
                val colors = intArrayOf(palette.onSurface, palette.primary)
                ViewColorTransition(view, colors, view::applyColors, null)
            }
            16 -> (first as (SettingsRetentionSection) -> Boolean)(second as SettingsRetentionSection)
            17 -> {
                val owner = first as NativeContentInViewOwner
                val animation = second as UpdatableScrollAnimation
                val requests = owner.requests
                // Resume every pending request whose bounds are already fully visible.
                while (true) {
                    // The list is treated as a stack, and only its last request is examined on
                    // each pass.
                    val pending = requests.requests
                    if (pending.isEmpty()) break
                    val bounds = pending.last().currentBounds()
                    // A request with null bounds is resumed as if visible, and the loop stops at
                    // the first last request whose bounds are not max-visible, leaving earlier
                    // requests pending even if they are visible.
                    if (bounds != null && !owner.isMaxVisible(bounds)) break
                    pending.removeAt(pending.size - 1).continuation.resumeWith(Result.success(Unit))
                }
                if (owner.trackingFocusedChild) {
                    val focused = owner.focusedBounds()
                    // Null focused bounds leave tracking on, and tracking ends only once those
                    // bounds are max-visible.
                    if (focused != null && owner.isMaxVisible(focused)) owner.trackingFocusedChild = false
                }
                // The animation value is updated on every run, even when no request was resumed.
                animation.value = owner.calculateScrollDelta()
                Unit
            }
            18 -> {
                val view = first as View
                var rect = second as Rect
                val scrollX = view.scrollX
                val scrollY = view.scrollY
                // When both offsets are zero, the original Rect instance is returned. Example:
                // scrollX 10 and scrollY 0 turn (20, 30, 60, 70) into (10, 30, 50, 70).
                if (scrollX != 0 || scrollY != 0) {
                    rect = Rect(rect.left - scrollX, rect.top - scrollY, rect.right - scrollX, rect.bottom - scrollY)
                }
                rect
            }
            19 -> (first as (Any?) -> NativeSourceAccessibilityNode)((second as MergedRowAccessibility).host)
            // Here the factory takes the ViewGroup itself, and the branch yields the node's
            // present value.
            20 -> (first as (ViewGroup) -> NativeSourceAccessibilityNode)(second as ViewGroup).present
            // Unlike branch 20, this returns the node itself rather than its present value.
            21 -> (first as (NativeActionDescriptionView) -> NativeSourceAccessibilityNode)(second as NativeActionDescriptionView)
            else -> {
                // Every selector not matched above lands here, including 22 and above and all
                // negative bytes.
                val view = first as ParagraphView
                val intrinsics = second as ParagraphIntrinsics
                // The work is posted to the view, so it runs later on the UI thread and not inside
                // invoke.
                view.post(ComponentActivityExternalSyntheticLambda11(view, intrinsics, 16))
                Unit
            }
        }
}
