/*
 * Runs one of two tile-delete actions chosen by classId, taking the owner, target and checks from
 * fields of the shared sheet, each cast to the type its branch expects.
 */
package app.garravan.reverb.nativeui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.NativeQuickSettingsTilesOwnerConfirmDelete
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import garravan.ui.components.NativeActionSheetLambda1
import garravan.ui.reverb.ReverbPermissionDeniedSheet

/**
 * Case 0 dismisses the pending tile delete. Otherwise the delete is confirmed when the owner allows it,
 * given whether the lifecycle is resumed, the input root is attached and shown, and the action sheet agrees.
 */
class QuickTileDeleteContentLambda0(private val sheet: ReverbPermissionDeniedSheet, private val classId: Byte): () -> Unit {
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
      val visible = (sheet.message as LifecycleRegistry).currentState >= Lifecycle.State.RESUMED && root.isAttachedToWindow && root.isShown && (sheet.allow as NativeActionSheetLambda1).invoke()
      if (owner.canConfirmDelete(target, visible)) {
        owner.editorState.appearance.value = true
        // UNDISPATCHED runs the coroutine body on the current thread until its first suspension,
        // so that part runs before notifyChanged below.
        owner.scope.launch(start = CoroutineStart.UNDISPATCHED, block = NativeQuickSettingsTilesOwnerConfirmDelete(owner, target, null, 0))
        // Runs once launch returns, which is after the coroutine's first suspension or completion.
        owner.notifyChanged()
      }
    }
  }
}
