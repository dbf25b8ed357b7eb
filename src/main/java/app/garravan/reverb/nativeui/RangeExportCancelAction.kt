/*
 * Wraps the controls' cancel callback as a function object that reads onCancel at each call.
 */
package app.garravan.reverb.nativeui

internal class RangeExportCancelAction(
    private val controls: ReverbRangeExportControls,
) : () -> Unit {

    override fun invoke() {
        controls.onCancel()
    }
}
