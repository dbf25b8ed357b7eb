/*
 * Completion callbacks that run the given function only when the sheet really reached a
 * dismissible hidden state. Branch 0 also clears the pending-dismiss flag when it does not
 * deliver.
 */
package garravan.ui.components

internal class NativeActionSheetLambda17(
  private val sheet: NativeActionSheet,
  private val function: () -> Unit,
  private val classId: Byte
) : Function1<Throwable?, Unit> {
  override fun invoke(cause: Throwable?): Unit {
    when (classId) {
      // A non-null cause means the awaited work failed or was cancelled, so nothing is delivered.
      0.toByte() -> if (cause == null && !sheet.disposed &&
                sheet.state.currentValue == NativeSheetValue.HIDDEN &&
                sheet.dismissalAllowed()
            ) {
                    sheet.deliverOwner(function)
                } else {
                    // Clearing the flag lets a later dismiss request go ahead.
                    sheet.animatedDismissRequested = false
                }
      1.toByte() -> if (sheet.state.currentValue == NativeSheetValue.HIDDEN &&
                sheet.dismissalAllowed()
            ) {
                    sheet.deliverOwner(function)
                }
      else -> if (!sheet.hasDismissalAdmission || (!sheet.disposed &&
                     sheet.state.currentValue == NativeSheetValue.HIDDEN &&
                     sheet.dismissalAllowed())
            ) {
                    function()
                }
    }
  }
}
