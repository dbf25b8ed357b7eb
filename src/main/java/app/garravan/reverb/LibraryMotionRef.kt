/*
 * A zero-argument callback whose classId selects the receiver. A value of 0 calls motionChanged on
 * a NativeMainScreenView, and any other value ends scrubbing on a RangeExportEditorState.
 */
package app.garravan.reverb

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class `NativeMainScreenView$libraryMotion$1`(
  arity: Int,
  receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
  val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
  override fun invoke() {
    when (classId.toInt()) {
      0 -> (this.receiver as NativeMainScreenView).run {
        motionChanged()
      }
      else -> (this.receiver as RangeExportEditorState).run {
        // Each flag is cleared before its follow-up call. Preview restarts only when
        // resumeAfterScrub was set.
        fineSeekPosition.reset()
        if (fineAdjustShuttleActive) {
          fineAdjustShuttleActive = false
          previewController.stopShuttle()
        }
        isScrubbing = false
        if (resumeAfterScrub) {
          resumeAfterScrub = false
          startPreview()
        }
      }
    }
  }
}
