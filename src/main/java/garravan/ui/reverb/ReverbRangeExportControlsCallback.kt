/*
 * Plain callback over the controls: kind 0 runs onCancel and any other kind runs onExport, looked
 * up when invoked.
 */
package garravan.ui.reverb

class ReverbRangeExportControlsCallback(
    private val controls: ReverbRangeExportControls,
    private val kind: Byte
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0.toByte() -> controls.onCancel()
            else -> controls.onExport()
        }
    }
}
