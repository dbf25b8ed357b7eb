/*
 * Function object that passes any index straight to the view's selected property, with no range
 * check here.
 */
package app.garravan.reverb.nativeui

internal class SettingsSilenceSelectedSetter(private val view: SettingsSilenceView) : (Int) -> Unit {
    override fun invoke(index: Int) {
        view.selected = index
    }
}
