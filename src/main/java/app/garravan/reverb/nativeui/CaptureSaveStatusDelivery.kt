package app.garravan.reverb.nativeui

import garravan.ui.input.phase.NativeViewPointerHitLayout

internal class CancelClickAction(private val branch: CaptureStatusBranch) : () -> Unit {
    override fun invoke() {
        branch.onCancel()
    }
}

internal class CancelHitAction(
    private val view: ReverbStandardIconButtonView,
) : (Pocket2DOffset) -> NativeAccessibilityLease? {
    override fun invoke(offset: Pocket2DOffset): NativeAccessibilityLease? = view.accessibilityLeaseAt(offset)
}

/**
 * Hands out the same list on every call; it is built once when the cancel button is created.
 */
internal class CancelHitChildrenAction(
    private val values: List<NativeViewPointerHitLayout>,
) : () -> List<NativeViewPointerHitLayout> {
    override fun invoke(): List<NativeViewPointerHitLayout> = values
}

internal class SourceProviderAction(
    private val branch: CaptureStatusBranch,
    private val cancel: ReverbStandardIconButtonView,
) : (Any?) -> NativeAccessibilitySource? {
    /**
     * Returns a source only while this button is still the branch's cancel button, so a replaced
     * or removed button reports none.
     */
    override fun invoke(key: Any?): NativeAccessibilitySource? =
        if (branch.cancel === cancel) cancel.accessibilitySource() else null
}
