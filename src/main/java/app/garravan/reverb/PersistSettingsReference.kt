package app.garravan.reverb

private class PersistSettingsReference(private val owner: NativeSettingsOwner) :
    () -> NativeSettingsSaveAdmission {
    /**
     * Each call reads the owner's current save admission afresh.
     */
    override fun invoke(): NativeSettingsSaveAdmission = owner.currentSaveAdmission()
}
