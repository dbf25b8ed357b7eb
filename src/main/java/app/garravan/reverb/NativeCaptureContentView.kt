/*
 * Shows the capture screen as one ViewGroup that switches, on each bind call, between the home
 * body and a range export editor for a single buffer slot, and reconciles the save status and the
 * confirmation, progress, clamp and error sheets with the same state. When the state has a range
 * slot, bind removes the home body and works out where the editor should morph from, using the
 * last captured home rectangles. It then creates a NativeRangeExportOwner and
 * ReverbRangeExportContent pair for that slot and calls renderRange. renderRange pushes the
 * snapshot, geometry, export limit and back progress into the owner, whose render callback lands
 * in rangeRendered and updates the editor views. close and disposeRange run every teardown step,
 * rethrow the first failure and attach later ones as suppressed.
 */
package app.garravan.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.ReverbService.BufferSlot
import app.garravan.reverb.nativeui.CaptureClearProgressSheet
import app.garravan.reverb.nativeui.CaptureSaveStatusDelivery
import app.garravan.reverb.nativeui.CaptureSaveStatusMotion
import app.garravan.reverb.nativeui.CaptureTextSheet
import app.garravan.reverb.nativeui.ClearBufferSheetButtons
import app.garravan.reverb.nativeui.ErrorSheetButtons
import app.garravan.reverb.nativeui.ExportClampSheetButtons
import app.garravan.reverb.nativeui.FunctionReferenceAdapter
import app.garravan.reverb.nativeui.NativeCaptureTransientHost
import app.garravan.reverb.nativeui.NativeClickBinding
import app.garravan.reverb.nativeui.NativeLibraryPredictiveBack
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import app.garravan.reverb.nativeui.NativePageTextAccessibilityOwner
import app.garravan.reverb.nativeui.NativePlainTextViewGeometry
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import app.garravan.reverb.nativeui.NativeWindowTextAccessibilityOwner
import app.garravan.reverb.nativeui.ReverbGroupLayout
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner
import app.garravan.reverb.nativeui.ReverbHomeControlSurface
import app.garravan.reverb.nativeui.ReverbIcon
import app.garravan.reverb.nativeui.ReverbIncidentLoadingView
import app.garravan.reverb.nativeui.ReverbRangeExportContent
import app.garravan.reverb.nativeui.ReverbRangeExportContentFineSeek
import app.garravan.reverb.nativeui.ReverbRangeExportContentNoOp
import app.garravan.reverb.nativeui.ReverbRangeExportContentPausePreview
import app.garravan.reverb.nativeui.ReverbRangeExportContentPreviewToggle
import app.garravan.reverb.nativeui.ReverbRangeExportContentStartShuttle
import app.garravan.reverb.nativeui.ReverbRangeExportContentUpdateShuttle
import app.garravan.reverb.nativeui.ReverbRangeExportControls
import app.garravan.reverb.nativeui.ReverbTextRole
import app.garravan.reverb.nativeui.ReverbViewEnvironment
import app.garravan.reverb.nativeui.SpringFineSeekBinding
import app.garravan.reverb.nativeui.rangeBufferLabelStyle
import app.garravan.reverb.nativeui.reverbColorWithAlpha
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.MotionDurationScale
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.NativeRangeExportPresentation
import garravan.ui.reverb.RangeMorphSourceGeometry
import garravan.ui.reverb.ReverbRangeEditorSnapshot

// Clips text semantics to the pointer content of group layouts and to home control surfaces.
private val pageTextClipPolicy = NativeTextSemanticsClipPolicy { view ->
    val parent = view.parent
    // The parent check is by identity, so only the exact pointerContent child of a
    // ReverbGroupLayout is clipped; any home control surface is clipped wherever it sits.
    if ((parent is ReverbGroupLayout && parent.pointerContent === view) || view is ReverbHomeControlSurface) {
        // The clip rectangle is in the view's own coordinates, from its origin to its current
        // width and height, so a view not yet laid out clips to an empty rectangle.
        NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
    } else {
        // Every other view passes its text semantics through without a clip.
        NativeTextSemanticsClip.Unclipped
    }
}

/**
 * The content attached here depends on the last state given to bind: either the home body (normal)
 * or the range editor fields (rangeOwner, rangeView, rangePointer, rangeText), and never both once
 * bind returns.
 */
class NativeCaptureContentView(
    context: Context,
    var environment: ReverbViewEnvironment,
    val owner: NativeCaptureUiOwner,
    val lifecycleOwner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    scope: CoroutineScope,
    windowRoot: NativeActivityContentView,
    val inputRoot: NativeMainScreenView,
    val pointer: NativeWindowPointerCoordinates,
    val textWindow: NativeWindowTextAccessibilityOwner,
    val textGeometry: NativePlainTextViewGeometry,
    val sourceNode: (View) -> NativeSourceAccessibilityNode,
    body: () -> NativeMaterialButtonHost,
    val structureChanged: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    val scope: CoroutineScope = scope
    val windowRoot: View = windowRoot
    var closed = false
    /**
     * Starts from the owner's current state value; renderRange reads the snapshot and
     * visualizerVisible from this, so it reflects whatever bind last stored.
     */
    var current: NativeCaptureUiState = owner.state.value
    /**
     * The scope must carry a MonotonicFrameClock; without one, requireNotNull throws while this
     * view is being constructed.
     */
    val rangeBack = NativeLibraryPredictiveBack(
        dispatcher,
        lifecycleOwner,
        scope,
        requireNotNull(scope.coroutineContext[MonotonicFrameClock.Key]),
    ) { enabled, progress, _ ->
        backProgress = if (enabled) progress else 0f
        // The callback can fire after close has started, so it re-renders only while the view is
        // still open.
        if (!closed) renderRange()
    }
    /**
     * Home body owner; it is null while the range editor is mounted, and bind creates it again
     * when no range slot is set.
     */
    var normal: ReverbHomeBodyOwner? = null
    var rangeOwner: NativeRangeExportOwner? = null
    var rangeView: ReverbRangeExportContent? = null
    var rangePointer: NativeRangePointerBinding? = null
    var rangeText: AutoCloseable? = null
    var bodyText: NativePageTextAccessibilityOwner? = null
    /**
     * Identity key made of the slot and snapshot for which sourceGeometry was last computed; a new
     * geometry is computed only when either reference changes.
     */
    var sourceKeySlot: ReverbService.BufferSlot? = null
    var sourceKeySnapshot: ReverbService.TimelineSnapshot? = null
    var sourceGeometry: RangeMorphSourceGeometry? = null
    /**
     * Visible bounds of the home root and blob in root coordinates, written by the home body's
     * geometry callback and read when an editor opens.
     */
    var lastHomeRoot: Rect? = null
    var lastHomeBlob: Rect? = null
    /**
     * Export configuration read on each range bind; renderRange and rangeRendered do nothing while
     * it is null, and disposeRange clears it.
     */
    var renderedRangeConfig: ExportUiConfig? = null
    var backProgress = 0f
    /**
     * body() is called once here, and its result is handed to the transient host for the lifetime
     * of this view.
     */
    val transient = NativeCaptureTransientHost(this, environment, owner, body(), scope)

    init {
        // Children are not clipped to this view's bounds or padding.
        setClipChildren(false)
        setClipToPadding(false)
        // Only this container is hidden from accessibility; its children still decide for
        // themselves.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The status view is added first, and the home and range views are later inserted at index
        // 0, which keeps the status above them in drawing order.
        addView(transient.status)
        // On this first bind both environments are the same object, so environmentChanged is
        // false.
        bind(current, environment)
    }

    /**
     * Applies one UI state: it picks and updates the home body or the range editor, then
     * reconciles the save status and the sheets, and finally requests layout; after close it does
     * nothing.
     */
    fun bind(state: NativeCaptureUiState, nextEnvironment: ReverbViewEnvironment) {
        if (closed) return
        // Environments are compared by reference, so an equal but new environment object still
        // counts as a change.
        val environmentChanged = environment !== nextEnvironment
        current = state
        environment = nextEnvironment
        // Predictive back is enabled only while a range slot is set and the visualizer is visible,
        // and a completed back gesture dismisses the range export.
        rangeBack.bind(state.rangeSnapshotBuffer != null && state.body.visualizerVisible, owner::dismissRangeExport)
        val snapshot = state.rangeSnapshot
        val slot = state.rangeSnapshotBuffer
        // No range slot: any editor is torn down, the morph key and geometry are cleared, and the
        // home body is shown.
        if (slot == null) {
            if (rangeView != null) disposeRange()
            sourceKeySlot = null
            sourceKeySnapshot = null
            sourceGeometry = null
            // An existing home body is reused; a new one is created only when none is mounted, and
            // its geometry callback keeps lastHomeRoot and lastHomeBlob current.
            val body = normal ?: ReverbHomeBodyOwner(
                context,
                nextEnvironment,
                state.body,
                state.selectedBuffer,
                owner.actions,
                scope,
                { inputRoot },
                { root, bounds, blob ->
                    lastHomeRoot = textGeometry.capture(
                        root,
                        Offset.Zero,
                        Rect(bounds.left, bounds.top, bounds.right, bounds.bottom),
                    )?.visibleBoundsInRoot
                    // The blob is captured with its own full bounds as the clip, so lastHomeBlob
                    // is null whenever the capture returns null.
                    lastHomeBlob = textGeometry.capture(
                        blob,
                        Offset.Zero,
                        Rect(0f, 0f, blob.width.toFloat(), blob.height.toFloat()),
                    )?.visibleBoundsInRoot
                },
            ).also { created ->
                normal = created
                // The blob is reported as mounted before the view is added at index 0, below the
                // status view.
                owner.setHomeBlobMounted(true)
                addView(created.view, 0)
                // Any previous text binding is closed before the new content gets its own binding,
                // so only one binding is live at a time.
                bodyText?.close()
                bodyText = textWindow.bindContent(created.view, pageTextClipPolicy, sourceNode) { view ->
                    sourceNode(view as View).present
                }
                // Listeners are told the view tree changed once the new body and its text binding
                // are in place.
                structureChanged()
            }
            // A freshly created body already has nextEnvironment, but a reused one must be given
            // the new environment before update runs.
            if (environmentChanged) body.updateEnvironment(nextEnvironment)
            body.update(state.selectedBuffer, state.body, owner.actions)
        } else {
            // Geometry is recomputed only when the slot or snapshot changes by reference; renders
            // of the same snapshot keep the original morph start.
            if (sourceKeySlot !== slot || sourceKeySnapshot !== snapshot) {
                sourceKeySlot = slot
                sourceKeySnapshot = snapshot
                // Start the range editor from where the home blob was last drawn.
                val visuals = if (slot == BufferSlot.ONE_SHOT) state.body.oneShotController else state.body.loopingController
                val root = lastHomeRoot
                val blob = lastHomeBlob
                val active = state.body.listening && state.body.activeBuffer == slot
                val enabled = if (slot == BufferSlot.ONE_SHOT) state.body.oneShotEnabled else state.body.loopingEnabled
                // Blob activity is indexed 0 for the one-shot slot and 1 for the looping slot.
                val activity = owner.latestBlobActivity[if (slot == BufferSlot.ONE_SHOT) 0 else 1]
                // The live visual gives the scale, for example activity 0.5 and life 1 give (0.5 *
                // 0.018 + 0.235) * 1 + 0.095 = 0.339.
                val target = visuals.view?.let { visual ->
                    (visual.currentActivity.coerceIn(0f, 1f) * 0.018f + 0.235f) * visual.currentLife + 0.095f
                }
                val side = blob?.let { minOf(it.right - it.left, it.bottom - it.top) } ?: 0f
                // This fallback applies when there is no live visual. Inactive but enabled gives
                // 0.235 * 0.38 + 0.095 ≈ 0.184, disabled gives 0.235 * 0.36 + 0.095 ≈ 0.180, and
                // active with activity 1 gives 0.253 + 0.095 = 0.348.
                val fallbackScale = ((if (active) activity.coerceIn(0f, 1f) else 0f) * 0.018f + 0.235f) *
                    (if (!enabled) 0.36f else if (active) 1f else 0.38f) + 0.095f
                // A visual scale that is NaN, infinite, zero or negative falls back to the
                // state-derived scale.
                val scale = target?.takeIf { it.isFinite() && it > 0f } ?: fallbackScale
                // There is no morph source when either rectangle was never captured or is empty.
                // Otherwise the size is twice the blob's shorter side times the scale, so a
                // 100-pixel side at scale 0.339 gives 67.8.
                sourceGeometry = if (root == null || blob == null || side <= 0f || root.right - root.left <= 0f || root.bottom - root.top <= 0f) null else {
                    RangeMorphSourceGeometry(root.left, root.top, blob.center.x, blob.center.y, side * 2f * scale)
                }
            }
            // The home body's text binding is closed and dropped before its view is removed and
            // closed, and the blob is reported unmounted.
            normal?.let { body ->
                bodyText?.close()
                bodyText = null
                removeView(body.view)
                body.close()
                owner.setHomeBlobMounted(false)
            }
            normal = null
            // A range editor is kept while the selected slot stays the same; switching slots
            // rebuilds it.
            // disposeRange reports a structure change, whose render may bind again and open this
            // slot's editor first; a second owner here would never be closed.
            if (rangeOwner?.selectedBuffer !== slot) disposeRange()
            // Checked again because disposeRange may have let a nested bind already open an editor
            // for this slot.
            if (rangeOwner?.selectedBuffer !== slot) {
                val metrics = if (slot == BufferSlot.ONE_SHOT) state.body.oneShotMetrics else state.body.loopingMetrics
                // A recording shorter than 0.05 seconds, or a negative length, still opens the
                // editor with a 0.05-second duration.
                val duration = metrics.seconds.coerceAtLeast(0.05f)
                val owner2 = NativeRangeExportOwner(
                    context,
                    lifecycleOwner,
                    slot,
                    duration,
                    scope,
                    state.body.visualizerVisible,
                ) { rangeState, presentation -> rangeRendered(rangeState, presentation) }
                rangeOwner = owner2
                val view = ReverbRangeExportContent(
                    context,
                    nextEnvironment,
                    owner2.state,
                    lifecycleOwner.lifecycle,
                    scope,
                    windowRoot,
                    { inputRoot },
                    { view ->
                        val rects = textGeometry.capture(
                            view,
                            Offset.Zero,
                            Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()),
                        )
                        // The callback does nothing when the capture returns null.
                        if (rects != null) {
                            val target = rects.visibleBoundsInRoot
                            // Opening starts only on the first measurement or after a change in
                            // the editor's visible bounds, and never after the owner has closed.
                            if (!owner2.closed && owner2.targetBounds != target) {
                                owner2.targetBounds = target
                                owner2.startOpeningWhenMeasured()
                                owner2.invalidation?.request()
                            }
                        }
                    },
                )
                rangeView = view
                // Density is read through a lambda at use time, so a later environment change
                // applies to pointer handling without rebinding; pointer updates request a new
                // layout.
                rangePointer = NativeRangePointerBinding(view, pointer, { environment.textDensity.density }) { requestLayout() }
                addView(view, 0)
                bodyText?.close()
                bodyText = textWindow.bindContent(view, pageTextClipPolicy, sourceNode) { candidate -> sourceNode(candidate as View).present }
                // The editor's existing leaf-structure callback is kept and runs first, and then
                // the text binding is refreshed and listeners are notified.
                val previousLeafStructureChanged = view.onLeafStructureChanged
                view.onLeafStructureChanged = {
                    previousLeafStructureChanged()
                    bodyText?.refresh()
                    structureChanged()
                }
                // The endpoint action binding is kept in rangeText so that disposeRange can close
                // it with the editor.
                rangeText = view.bindEndpointActions(textWindow.cursor, sourceNode)
                structureChanged()
            }
            // The export configuration is read again on every bind in this branch, even when the
            // editor is reused, so renders pick up changed service settings.
            renderedRangeConfig = currentExportConfig(owner.context, owner.service)
            renderRange()
        }
        // Status and sheets are reconciled only while the transient host is open, whichever
        // content branch ran above.
        if (!transient.closed) {
            val status = transient.status
            val requested = state.saveStatus
            if (!status.closed) {
                status.environment = nextEnvironment
                // On the first bind, the status motion starts already visible if a status was
                // requested, and the status is rendered directly without posting a delivery.
                if (!status.initialized) {
                    status.initialized = true
                    status.requestedStatus = requested
                    status.motion = CaptureSaveStatusMotion(requested != null)
                    if (requested != null) status.render(requested)
                } else {
                    status.branch?.bindEnvironment(nextEnvironment)
                    // A changed request bumps the generation and cancels any pending delivery
                    // before a new one is posted with that generation number.
                    if (status.requestedStatus != requested) {
                        status.requestedStatus = requested
                        status.generation += 1
                        status.delivery?.let(status::removeCallbacks)
                        status.delivery = null
                        status.motion.setVisible(requested != null)
                        if (requested != null) {
                            val generation = status.generation
                            val delivery = CaptureSaveStatusDelivery(status, generation, requested)
                            status.delivery = delivery
                            status.post(delivery)
                        }
                        // A frame is published and another frame is requested, whether the status
                        // is being shown or hidden.
                        status.publishFrame()
                        status.frames.request()
                    }
                }
            }
            val anchor = transient.sheets.anchor
            val sheetOwner = transient.sheets.owner
            if (!transient.sheets.closed) {
                val clearBuffer = state.pendingClearBuffer
                // Each sheet follows one pattern: a null or false state field closes and forgets
                // the sheet, and otherwise an open sheet is rebound or a new one is shown and
                // stored.
                if (clearBuffer == null) {
                    transient.sheets.clear?.close()
                    transient.sheets.clear = null
                } else {
                    val title = anchor.context.getString(
                        if (clearBuffer == BufferSlot.ONE_SHOT) R.string.clear_one_shot_title else R.string.clear_loop_title,
                    )
                    val message = anchor.context.getString(R.string.clear_buffer_confirmation)
                    // An open sheet is rebound in place. Otherwise a new one is shown; its dismiss
                    // callback tells the owner, whose next state closes it and clears the slot.
                    transient.sheets.clear?.bind(title, message, nextEnvironment) { sheetOwner.dismissClearBuffer() }
                        ?: CaptureTextSheet(
                            anchor,
                            nextEnvironment,
                            title,
                            message,
                            sheetOwner::dismissClearBuffer,
                            ClearBufferSheetButtons(transient.sheets),
                        ).also {
                            it.dialog.show()
                            transient.sheets.clear = it
                        }
                }
                // The progress sheet's cancel action asks the owner to cancel the clear in
                // progress.
                val clearStatus = state.clearStatus
                if (clearStatus == null) {
                    transient.sheets.progress?.close()
                    transient.sheets.progress = null
                } else transient.sheets.progress?.bind(clearStatus, nextEnvironment) ?: CaptureClearProgressSheet(
                    anchor,
                    nextEnvironment,
                    clearStatus,
                    sheetOwner::cancelClearBuffer,
                ).also {
                    it.dialog.show()
                    transient.sheets.progress = it
                }
                // The clamp message truncates the warning seconds to an integer no lower than 0,
                // so 90.7 is formatted as 90.
                if (!state.showExportClamp) {
                    transient.sheets.clamp?.close()
                    transient.sheets.clamp = null
                } else {
                    val title = anchor.context.getString(R.string.export_limit_dialog_title)
                    val message = anchor.context.getString(
                        R.string.export_limit_dialog_message,
                        RecorderPreferences.formatDurationInput(state.clampWarningSeconds.toInt().coerceAtLeast(0)),
                    )
                    transient.sheets.clamp?.bind(title, message, nextEnvironment) { sheetOwner.dismissExportClamp() }
                        ?: CaptureTextSheet(
                            anchor,
                            nextEnvironment,
                            title,
                            message,
                            sheetOwner::dismissExportClamp,
                            ExportClampSheetButtons(transient.sheets),
                        ).also {
                            it.dialog.show()
                            transient.sheets.clamp = it
                        }
                }
                // The error title is a fixed string, and the message is the state's error text as
                // given.
                val errorMessage = state.errorMessage
                if (errorMessage == null) {
                    transient.sheets.error?.close()
                    transient.sheets.error = null
                } else {
                    val title = anchor.context.getString(R.string.error)
                    transient.sheets.error?.bind(title, errorMessage, nextEnvironment) { sheetOwner.dismissError() }
                        ?: CaptureTextSheet(
                            anchor,
                            nextEnvironment,
                            title,
                            errorMessage,
                            sheetOwner::dismissError,
                            ErrorSheetButtons(transient.sheets),
                        ).also {
                            it.dialog.show()
                            transient.sheets.error = it
                        }
                }
            }
        }
        // Layout is requested on every bind, because the mounted child or the status size may have
        // changed.
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The owner is attached again on every attach to a window, not only the first time.
        owner.attach()
    }

    /**
     * Teardown runs once; closed is set first so that bind, back renders and rangeRendered
     * triggered during teardown return early.
     */
    override fun close() {
        if (closed) return
        closed = true
        var primary: Throwable? = null
        // Each step runs even if an earlier one threw; the first failure is kept and later ones
        // are added to it as suppressed.
        fun close(action: () -> Unit) {
            runCatching(action).onFailure { candidate ->
                primary = primary?.also { it.addSuppressed(candidate) } ?: candidate
            }
        }
        // Back handling is closed first, so no back progress can trigger renderRange while the
        // editor is being torn down.
        close { rangeBack.close() }
        // disposeRange also closes and clears bodyText, even when only the home body is mounted.
        close { disposeRange() }
        close {
            normal?.let {
                removeView(it.view)
                it.close()
            }
            normal = null
        }
        close { bodyText?.close() }
        bodyText = null
        // The transient host is closed last, after all content views have been removed.
        close { transient.close() }
        // The first collected failure is rethrown only after every step has run.
        primary?.let { throw it }
    }

    /**
     * Detaches the current range editor. Each field is read and nulled before anything is closed,
     * so callbacks during teardown already see no editor and nothing is closed twice.
     */
    fun disposeRange() {
        val closingRangePointer = rangePointer
        rangePointer = null
        val closingRangeText = rangeText
        rangeText = null
        val closingBodyText = bodyText
        bodyText = null
        val closingRangeView = rangeView
        rangeView = null
        val closingRangeOwner = rangeOwner
        rangeOwner = null
        renderedRangeConfig = null
        var primary: Throwable? = null
        fun close(action: () -> Unit) {
            runCatching(action).onFailure { candidate ->
                primary = primary?.also { it.addSuppressed(candidate) } ?: candidate
            }
        }
        // Closing order is pointer binding, endpoint actions, text binding, view (removed and then
        // closed), then owner; a failure in one step does not skip the rest.
        closingRangePointer?.let { close(it::close) }
        close { closingRangeText?.close() }
        closingBodyText?.let { close(it::close) }
        closingRangeView?.let { view ->
            close {
                removeView(view)
                view.close()
            }
        }
        closingRangeOwner?.let { close(it::close) }
        // A structure change is reported even when nothing was open; as bind notes, its handler
        // may bind again.
        structureChanged()
        primary?.let { throw it }
    }

    /**
     * Converts dp to whole pixels at the current density, for example 18 at density 2.5 gives 45.
     */
    fun dp(value: Int) = (value * environment.textDensity.density).roundToInt()

    /**
     * The home body fills the view, and the editor is inset 18dp on the left and spans the full
     * height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        normal?.view?.layout(0, 0, width, height)
        rangeView?.let { view ->
            val inset = dp(18)
            view.layout(inset, 0, inset + view.measuredWidth, height)
        }
        val status = transient.status
        // The status is centred horizontally, for example a width of 1080 and a status width of
        // 400 give a left edge of 340.
        val statusLeft = ((width - status.measuredWidth) * .5f).roundToInt()
        // The status bottom sits 142dp above this view's bottom, and is clamped to 0 on very short
        // screens.
        val statusBottom = height - dp(142)
        val statusBottomMeasured = statusBottom.coerceAtLeast(0)
        status.layout(statusLeft, statusBottomMeasured - status.measuredHeight, statusLeft + status.measuredWidth, statusBottomMeasured)
    }

    /**
     * Only the spec sizes are used, so this view always takes the full size it is offered,
     * whatever the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val inset = dp(18)
        normal?.view?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // The editor's width leaves 18dp on each side and never goes below zero.
        rangeView?.measure(MeasureSpec.makeMeasureSpec((width - inset * 2).coerceAtLeast(0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        // The status may be as large as the area above its 142dp bottom offset, but no larger, and
        // it keeps the same side insets.
        transient.status.measure(
            MeasureSpec.makeMeasureSpec((width - inset * 2).coerceAtLeast(0), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec((height - dp(142)).coerceAtLeast(0), MeasureSpec.AT_MOST),
        )
        setMeasuredDimension(width, height)
    }

    /**
     * Applies one owner render to the editor views. It returns early after close, or if the slot,
     * config or view is gone, so a render after disposeRange is dropped.
     */
    internal fun rangeRendered(state: RangeExportEditorState, presentation: NativeRangeExportPresentation) {
        if (closed) return
        val selectedBuffer = rangeOwner?.selectedBuffer ?: return
        val exportConfig = renderedRangeConfig ?: return
        val view = rangeView ?: return
        val environment = environment
        val owner = owner
        // The parameter state is kept as exportState before the name state is shadowed by the
        // view's editor state used below.
        val exportState = state
        val controls = view.controls
        val timeline = view.timeline
        val fine = view.fine
        val state = view.state
        val palette = environment.palette
        val controlColor = palette.primary
        val rendered = presentation.snapshotPresent
        val alpha = presentation.chromeAlpha
        if (view.closed) return
        val environmentChanged = view.environment !== environment
        view.environment = environment
        view.presentation = presentation
        // Input is accepted only when the presentation is ready, no back gesture is in progress
        // and no duration interaction has a target.
        view.interactionEnabled = presentation.interactionReady && presentation.backProgress <= 0f && state.selectionDurationInteraction.target == null
        view.onCancel = owner::dismissRangeExport
        // Export reads the start and end from this render's state and clears the owner's snapshot
        // and slot before queuing. A second tap finds no snapshot and does nothing.
        view.onExport = {
            val start = exportState.startSeconds
            val end = exportState.endSeconds
            owner.rangeSnapshot?.let { snapshot ->
                val duration = snapshot.lease.durationSeconds
                val rangeBuffer = owner.rangeSnapshotBuffer
                if (rangeBuffer != null) {
                    // The range remembers its buffer slot and the snapshot duration.
                    val range = buildCustomExportRange(duration, start, end, exportConfig)
                        .copy(memory = ExportRangeMemory(rangeBuffer, duration))
                    owner.rangeSnapshot = null
                    owner.rangeSnapshotBuffer = null
                    owner.invalidateTimelineSnapshotPreparation()
                    owner.queueOrStartExport(owner.service, range, snapshot)
                }
            }
        }
        // Timeline, fine-seek palette and initial circle colour are updated only when the
        // environment object changed.
        if (environmentChanged) {
            timeline.setEnvironment(inputRoot.environment)
            fine.palette = palette
            view.initialCircle.setColor(controlColor)
            view.requestLayout()
        }
        val selectionWithinLimit = rangeExportSelectionWithinLimit(state.selectionDurationExactSeconds, presentation.maximumDurationSeconds)
        // Export needs a present snapshot, no pending duration interaction and a selection within
        // the format's duration limit.
        val exportEnabled = rendered && state.snapshot != null && state.selectionDurationInteraction.target == null && selectionWithinLimit
        // The timeline draws from a plain snapshot of the editor state taken for this render.
        timeline.bind(
            ReverbRangeEditorSnapshot(
                state.startSeconds,
                state.endSeconds,
                state.durationSeconds,
                state.lastTarget,
                state.snapshot != null,
                state.durationActionAvailable,
                state.selectionDurationInteraction.target != null,
                state.isPlaying,
                exportEnabled,
                state.playbackAnchor,
            ),
            presentation,
        )
        fine.alpha = alpha
        // The controls stay fully opaque until the snapshot is present, and then they follow the
        // chrome alpha.
        controls.alpha = if (rendered) alpha else 1f
        val unavailable = !rendered
        val cancel = view.cancelCurrent
        val export = view.exportCurrent
        controls.environment = environment
        controls.state = state
        controls.onCancel = cancel
        controls.onExport = export
        // Chrome is rebuilt only when the environment, the loading flag, the export-enabled flag
        // or the slot differs from the stored key, so unchanged renders skip it.
        val visuals = controls.visualKey
        if (visuals == null || visuals.environment !== environment || visuals.loading != unavailable ||
            visuals.enabled != exportEnabled || visuals.buffer !== selectedBuffer
        ) {
            controls.visualKey = ReverbRangeExportControls.VisualKey(environment, unavailable, exportEnabled, selectedBuffer)
            controls.surface.setPalette(palette.surfaceContainerLow, palette.border)
            controls.close.bind(
                environment,
                ReverbIcon.Close,
                controls.context.getString(R.string.close),
                true,
                palette.onSurface,
                palette.onSurface,
            ) { controls.onCancel() }
            controls.pillSurface.setPalette(reverbColorWithAlpha(.32f, palette.primaryContainer), 0)
            controls.pill.apply {
                val label = label
                this.environment = environment
                val oneShot = selectedBuffer == BufferSlot.ONE_SHOT
                val bufferColor = reverbColorWithAlpha(.58f, palette.onPrimaryContainer)
                glyph.bind(if (oneShot) ReverbIcon.OneShot else ReverbIcon.Looping, bufferColor)
                val text = context.getString(if (oneShot) R.string.buffer_one_shot else R.string.buffer_loop)
                label.text = text
                label.setTypography(rangeBufferLabelStyle, environment.textDensity, environment.sharedFontResolver)
                label.setTextColor(bufferColor)
                requestLayout()
            }
            controls.exportSurface.setPalette(if (exportEnabled) controlColor else palette.surfaceContainerHigh, 0)
            val exportContent = if (exportEnabled) palette.onPrimary else palette.onSurfaceVariant
            controls.exportAction.apply {
                val control = this
                control.environment = environment
                control.action = { controls.onExport() }
                isEnabled = exportEnabled
                isFocusable = exportEnabled
                environment.bindParagraphStyle(control.label, ReverbTextRole.LABEL_LARGE, exportContent)
                val glyph = control.glyph
                glyph.bind(ReverbIcon.Save, exportContent)
                // A loading indicator is added at index 0 once while the snapshot is unavailable,
                // and it is removed once the snapshot is present.
                if (unavailable && control.loadingView == null) {
                    // The control's scope must carry a frame clock; the indicator reads the
                    // animation scale on each use and falls back to 1.
                    val clock = requireNotNull(control.scope.coroutineContext[MonotonicFrameClock.Key])
                    ReverbIncidentLoadingView(
                        control.context,
                        palette.primary,
                        clock,
                        control.scope,
                        { control.scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f },
                        2f,
                    ).also { incident ->
                        incident.contentDescription = control.context.getString(R.string.preparing_audio_selection)
                        control.addView(incident, 0)
                        control.loadingView = incident
                    }
                } else if (!unavailable) {
                    control.loadingView?.let {
                        control.removeView(it)
                        control.loadingView = null
                    }
                }
                control.loadingView?.setColor(controlColor)
                glyph.visibility = if (unavailable) View.GONE else View.VISIBLE
                control.indication.updateColor(if (exportEnabled) palette.onPrimary else palette.onSurface)
                // The click binding follows exportEnabled, so a disabled export ignores taps as
                // well as focus.
                control.controller.bind(NativeClickBinding(control.identity, exportEnabled, { control.action() }))
                requestLayout()
            }
            controls.requestLayout()
        }
        val enabled = view.interactionEnabled && state.snapshot != null
        val playback = state.isPlaying
        val duration = state.durationSeconds
        val target = state.lastTarget
        // Fine-seek is rebound only when its inputs change. Duration is compared by bit pattern,
        // so NaN matches NaN while 0.0 and -0.0 do not.
        val fineState = view.fineKey
        if (fineState == null || fineState.enabled != enabled || fineState.playing != playback ||
            fineState.duration.toBits() != duration.toBits() || fineState.target !== target
        ) {
            view.fineKey = ReverbRangeExportContent.FineKey(enabled, playback, duration, target)
            // The editor state's endFineAdjust is wrapped as a callable for the fine-seek
            // binding's end-of-adjust action.
            val endFineAdjust = FunctionReferenceAdapter(0, state, RangeExportEditorState::class.java, "endFineAdjust", "endFineAdjust()V", 0, 28)
            fine.bind(
                SpringFineSeekBinding(
                    enabled,
                    playback,
                    duration,
                    target,
                    ReverbRangeExportContentPreviewToggle(view),
                    ReverbRangeExportContentNoOp(),
                    ReverbRangeExportContentStartShuttle(state),
                    ReverbRangeExportContentFineSeek(view),
                    ReverbRangeExportContentUpdateShuttle(state),
                    { endFineAdjust() },
                    ReverbRangeExportContentPausePreview(state),
                    null,
                ),
            )
        }
        // Wheel and input bindings are refreshed on every render, not only when a key changed.
        view.bindWheel()
        view.onInputBindingChanged()
        // Each endpoint view's focus and enabled state follow its own action availability at this
        // render.
        view.endpointActions.forEach { actions ->
            val sourceActive = actions.actionEnabled()
            actions.view.apply {
                isFocusable = sourceActive
                isEnabled = sourceActive
            }
        }
        view.invalidate()
    }

    /**
     * Pushes the current inputs into the editor owner; it does nothing without an owner or a
     * config. The owner renders through rangeRendered, and opening starts once the content is
     * measured.
     */
    fun renderRange() {
        val renderOwner = rangeOwner ?: return
        val config = renderedRangeConfig ?: return
        val snapshot = current.rangeSnapshot
        val geometry = sourceGeometry
        // The export limit in seconds is derived from the configured sample rate, channel count,
        // codec, format and sample format.
        val exportLimit = RecorderPreferences.exportDurationLimitExactSeconds(
            config.sampleRate,
            config.channelCount,
            config.codec,
            config.format,
            config.sampleFormat,
        )
        val progress = backProgress
        val visible = current.body.visualizerVisible
        renderOwner.renderOwner(
            snapshot = snapshot,
            sourceGeometry = geometry,
            maximumDurationSeconds = exportLimit,
            backProgress = progress,
            visualizerVisible = visible,
        ) { rangeState, presentation -> rangeRendered(rangeState, presentation) }
        // Opening and invalidation are requested after every render call.
        renderOwner.startOpeningWhenMeasured()
        renderOwner.invalidation?.request()
    }
}
