/*
 * Forwards a quick-tile delete target, including null, to the sections' deleteTargetChanged
 * callback, paired with this forwarder's fixed tiles owner.
 */
package app.garravan.reverb

class DeleteTargetForwarder(
    private val sections: NativeSettingsSections,
    private val quickSettingsTilesOwner: NativeQuickSettingsTilesOwner,
) : (QuickSettingsTileDeleteTarget?) -> Unit {
    override fun invoke(target: QuickSettingsTileDeleteTarget?) {
        sections.deleteTargetChanged(quickSettingsTilesOwner, target)
    }
}
