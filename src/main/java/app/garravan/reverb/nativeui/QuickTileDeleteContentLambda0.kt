/*
 * Runs one of two tile-delete actions chosen by classId, taking the owner, target and checks from
 * fields of the shared sheet, each cast to the type its branch expects.
 */
package app.garravan.reverb.nativeui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import garravan.ui.components.NativeActionSheetLambda1
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.runtime.ValueState

/**
 * Case 0 dismisses the pending tile delete. Otherwise the delete is confirmed when the owner allows it,
 * given whether the lifecycle is resumed, the input root is attached and shown, and the action sheet agrees.
 */
internal class QuickTileDeleteContentLambda0(private val sheet: ReverbPermissionDeniedSheet, private val classId: Byte): () -> Unit {
  /**
   * Only 0 dismisses; every other classId value takes the confirm path.
   */
  override fun invoke() = when (this.classId) {
    0.toByte() -> (sheet.currentEnvironment as NativeQuickSettingsTilesOwner).dismissDelete(sheet.dialog as QuickSettingsTileDeleteTarget)
    else -> run {
      val root = (sheet.close as NativeSettingsTileDeleteSheetLambda4).sheet.inputRoot
      val owner = sheet.currentEnvironment as NativeQuickSettingsTilesOwner
      val target = sheet.dialog as QuickSettingsTileDeleteTarget
      // The && chain short-circuits, so the action sheet lambda is invoked only after the
      // lifecycle, attachment and shown checks all pass.
      val visible = (sheet.message as Lifecycle).currentState >= Lifecycle.State.RESUMED && root.isAttachedToWindow && root.isShown && (sheet.allow as NativeActionSheetLambda1).invoke() as Boolean
      if (owner.canConfirmDelete(target, visible)) {
        (owner.editorState.slot4 as ValueState<Any?>).value = true
        owner.confirmDelete(target)
        owner.notifyChanged()
      }
    }
  }
}
