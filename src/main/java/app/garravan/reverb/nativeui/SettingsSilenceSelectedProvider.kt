/*
 * Function object that reads the view's selected value afresh on every call.
 */
package app.garravan.reverb.nativeui

internal class SettingsSilenceSelectedProvider(private val view: SettingsSilenceView) : () -> Int {
    override fun invoke(): Int = view.selected
}
