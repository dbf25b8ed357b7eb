package app.garravan.reverb.nativeui

import kotlinx.coroutines.launch

// classId 0 toggles the sheet from its handle; any other id reports the recycler accessibility range.
class HandleAction(
    private val receiver: Any,
    private val classId: Int,
) : () -> Any? {
    /**
     * Class id 0 toggles the sheet from its handle; any other id reports the recycler
     * accessibility range.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> {
            val dialog = receiver as ReverbActionSheetDialog
            when (dialog.state.currentValue) {
                // A hidden sheet expands on the runtime scope; an expanded sheet requests the
                // animated dismiss instead.
                NativeSheetValue.HIDDEN -> {
                    dialog.runtime.scope.launch { dialog.expandSheet() }
                }
                NativeSheetValue.EXPANDED ->
                    dialog.requestAnimatedDismiss()
            }
            // The toggle branch yields Unit, so only the other branch returns a meaningful value.
            Unit
        }
        else -> (receiver as NativeLibraryRecyclerAccessibility).range()
    }
}
