package app.garravan.reverb.nativeui

import android.view.View
import android.graphics.Rect
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class CancelClickAction(private val branch: CaptureStatusBranch) : () -> Unit {
    override fun invoke() {
        branch.onCancel()
    }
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
) : (Any) -> NativeSourceAccessibilityNode {
    /**
     * Returns the host's node only while this button is still the branch's cancel button, so a
     * replaced or removed button reports a hidden node that is not present.
     */
    override fun invoke(key: Any): NativeSourceAccessibilityNode =
        if (branch.cancel === cancel) branch.host.sourceNode(key as View, 0f) else NativeSourceAccessibilityNode(false, true, false, Rect())
}
