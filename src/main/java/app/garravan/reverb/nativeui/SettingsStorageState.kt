/*
 * Immutable value holding a storage path text and three storage flags.
 */
package app.garravan.reverb.nativeui

data class SettingsStorageState(
    val pathText: String,
    val hasCustomDirectory: Boolean,
    val canMove: Boolean,
    val settingsPersisting: Boolean,
)
