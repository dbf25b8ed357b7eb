package app.garravan.reverb.nativeui

import android.view.View

class CancelButtonSourceNode(
    private val branch: CaptureStatusBranch,
    private val button: ReverbStandardIconButtonView,
) : (View) -> Any? {
    // The button's visual keeps its minimum touch target; other views get none.
    override fun invoke(view: View): Any? =
        branch.host.sourceNode(
            view,
            if (view === button.visual) button.minimumTouchTargetPx else 0f,
        )
}
