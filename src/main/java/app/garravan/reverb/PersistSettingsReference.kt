/*
 * Exposes the owner's current, possibly null, save admission as a function value.
 */
package app.garravan.reverb

private class PersistSettingsReference(private val owner: NativeSettingsOwner) :
    () -> SettingsSaveAdmission? {
    override fun invoke(): SettingsSaveAdmission? = owner.currentSaveAdmission()
}
