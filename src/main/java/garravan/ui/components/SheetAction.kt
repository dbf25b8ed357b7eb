/*
 * Wraps a bound receiver and a numeric kind into one zero-argument callable, so many UI callbacks
 * share a single class. invoke() casts the receiver to the type that kind expects and runs the
 * matching action. Most kinds act on a NativeActionSheet: dismissing it, settling it after a drag,
 * or syncing its surface offset, scrim and motion. Others push animated colors into views, remove
 * a back callback, or invalidate a view. Some sheet kinds launch HideThen in the sheet's runtime
 * scope, so its suspend animation finishes after invoke() has returned.
 */
package garravan.ui.components

import android.view.View

import androidx.activity.OnBackPressedCallback

import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.QuickSaveTileOptions
import app.garravan.reverb.RangeExportEditorState
import app.garravan.reverb.nativeui.NativeNotificationDurationWheel
import app.garravan.reverb.nativeui.`SettingsNotificationSaveView$NotificationWheelCallbacks`

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.launch

// Bound function reference; `kind` selects which receiver action invoke() runs.
class SheetAction(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, val kind: Byte) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
  // Reference to NativeSheetTooltip.dismiss().
  constructor(receiver: Any?) : this(0, receiver, NativeSheetTooltip::class.java, "dismiss", "dismiss()V", 0, 29)

  /**
   * The receiver must match the kind, or the cast throws ClassCastException. Any kind above 28,
   * including the 29 set by the secondary constructor, falls to the last branch, which calls
   * target(false) on a NativeSheetTooltip.
   */
  override fun invoke(): Any? = when (kind.toInt()) {
    // With an animated close button, dismissal happens only if the sheet accepts content actions,
    // and otherwise nothing runs. Without animation it calls onOwnerDismiss() directly.
    0 -> { val sheet = receiver as NativeActionSheet; if (sheet.animateCloseButton) { if (sheet.acceptsContentActions) sheet.requestAnimatedDismiss() } else sheet.onOwnerDismiss?.invoke(); Unit }
    1 -> (receiver as RangeExportEditorState).beginSelectionDurationEdit()
    2 -> { val callbacks = receiver as `SettingsNotificationSaveView$NotificationWheelCallbacks`; NativeNotificationDurationWheel(callbacks.context, callbacks.lifecycle, callbacks.interactionState, callbacks.readRevision as () -> Long?, { callbacks.onSeconds.invoke(it) as app.garravan.reverb.NotificationDurationCommit? }) { QuickSaveTileOptions.refresh(callbacks.context) } }
    3 -> { val owner = receiver as NativeQuickSettingsTilesOwner; if (owner.interactive && owner.actionRevision() != null) QuickSaveTileOptions.refresh(owner.context); Unit }
    // Same steps as kind 0.
    4 -> { val sheet = receiver as NativeActionSheet; if (sheet.animateCloseButton) { if (sheet.acceptsContentActions) sheet.requestAnimatedDismiss() } else sheet.onOwnerDismiss?.invoke(); Unit }
    5 -> (receiver as NativeActionSheet).requestAnimatedDismiss()
    6 -> (receiver as NativeActionSheet).returnAfterCancelledDrag()
    // Ordinal 0 launches HideThen kind 3, which calls state.show(). Ordinal 1 dismisses with
    // animation, and any other ordinal throws NoWhenBranchMatchedException.
    7 -> { val sheet = receiver as NativeActionSheet; when (sheet.state.currentValue.ordinal) { 0 -> { sheet.runtime.scope.launch { HideThen(sheet, 3)() } }; 1 -> sheet.requestAnimatedDismiss(); else -> throw NoWhenBranchMatchedException() }; Unit }
    8 -> (receiver as NativeActionSheet).requestAnimatedDismiss()
    9 -> (receiver as NativeActionSheet).returnAfterCancelledDrag()
    // With no expanded anchor, any pending show job is cancelled and cleared. With one, a job is
    // launched only if none exists, so repeated calls don't stack launches. applyMotion() runs in
    // both cases.
    10 -> { val sheet = receiver as NativeActionSheet; if (sheet.state.anchors?.expanded == null) { sheet.showEffect?.cancel(); sheet.showEffect = null } else if (sheet.showEffect == null) sheet.showEffect = sheet.runtime.scope.launch { HideThen(sheet, 4)() }; sheet.applyMotion() }
    11 -> (receiver as NativeActionSheet).applyMotion()
    // Skipped while the root is measuring. The surface moves by sheetTop() minus its top only when
    // the offset is a number and the surface is laid out, so sheetTop 400 and top 350 shift it by
    // 50. The scrim target is 0 for a HIDDEN target and 1 otherwise, and it is sent only on a
    // change, through trySend, which never suspends.
    12 -> { val sheet = receiver as NativeActionSheet; val root = sheet.root; val surface = root.surface; if (!root.measuring) { if (!root.state.offset.isNaN() && surface.isLaidOut) surface.offsetTopAndBottom(root.sheetTop() - surface.top); root.updateContentInsets() }; val target = if (sheet.state.targetValue == NativeSheetValue.HIDDEN) 0f else 1f; if (target != sheet.scrimTarget) { sheet.scrimTarget = target; sheet.scrimTargets.trySend(target) }; sheet.handle.invalidate(); sheet.applyMotion() }
    13 -> (receiver as NativeAnchoredDropdown.Session).userDismiss()
    14 -> (receiver as NativeAnchoredDropdown.Session).dispose()
    // Repaints and calls onPaintChanged() only when color(0) differs from the last published
    // color.
    15 -> { val binding = receiver as NativeBackdropBinding; run { val next = binding.motion.color(0); if (next != binding.published) { binding.published = next; binding.drawable.setBackgroundColor(next); binding.onPaintChanged() } } }
    16 -> (receiver as NativeControlRow).accessibilityState()
    // Does nothing when tintMotion is null, and otherwise retints and invalidates only on a
    // change.
    17 -> { val glyph = receiver as NativeDecorativeIconView; glyph.tintMotion?.color(0)?.let { if (glyph.currentTint != it) { glyph.currentTint = it; glyph.glyph.setTint(it); glyph.invalidate() } }; Unit }
    18 -> (receiver as NativeDropdown).publishColors()
    19 -> (receiver as NativeFloatingDialog).requestDismiss()
    // fill.color serves as the cache. On a change, grain copies it and both invalidate calls run.
    20 -> { val surface = receiver as NativeFloatingPanelSurface; run { val next = surface.fillMotion.color(0); if (surface.fill.color != next) { surface.fill.color = next; surface.grain.setBackgroundColor(surface.fill.color); NativeModalTextSurface.invalidate(surface); surface.invalidate() } } }
    21 -> (receiver as NativeViewAnimatorScale).read()
    22 -> (receiver as NativeMaterialButtonView).publishColors()
    // Same steps as kind 20, for a NativeMenuSurface.
    23 -> { val surface = receiver as NativeMenuSurface; run { val next = surface.fillMotion.color(0); if (surface.fill.color != next) { surface.fill.color = next; surface.grain.setBackgroundColor(surface.fill.color); NativeModalTextSurface.invalidate(surface); surface.invalidate() } } }
    24 -> (receiver as OnBackPressedCallback).remove()
    25 -> (receiver as View).invalidate()
    26 -> (receiver as View).invalidate()
    // Kinds 27 and 28 assign the color and invalidate on every call, with no change check.
    27 -> { val view = receiver as NativePullRefreshArrowView; view.color = view.colorMotion.color(0); view.invalidate() }
    28 -> { val surface = receiver as NativePullRefreshSurface; surface.paint.color = surface.motion.color(0); surface.invalidate() }
    else -> (receiver as NativeSheetTooltip).target(false)
  }
}
