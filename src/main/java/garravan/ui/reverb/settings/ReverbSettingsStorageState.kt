/*
 * Immutable snapshot of storage settings; equal snapshots let the section's bind skip work.
 */
package garravan.ui.reverb.settings

data class ReverbSettingsStorageState(
    val pathText: String,
    val hasCustomDirectory: Boolean,
    val canMove: Boolean,
    val settingsPersisting: Boolean,
    val allFilesAvailable: Boolean,
    val allFilesAllowed: Boolean,
    val audioReadAvailable: Boolean,
    val audioReadAllowed: Boolean,
)
