/*
 * Function object that returns the view's current actions, which may be null.
 */
package app.garravan.reverb.nativeui

internal class SettingsSilenceSourceGetter(
    private val view: SettingsSilenceView,
) : () -> SettingsSilenceActions? {
    override fun invoke(): SettingsSilenceActions? = view.actions
}
