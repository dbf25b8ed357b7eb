/*
 * The Settings sections in display order. The first, the restriction header, is listed only
 * while background use is restricted.
 */
package garravan.ui.reverb.settings

enum class ReverbSettingsSectionKey {
    BACKGROUND_WARNING,
    RECORDING,
    RETENTION,
    STORAGE,
    QUICK_TILES,
    THEME,
    WAKE_LOCK;

    companion object {
        @JvmField
        val displayOrder: List<ReverbSettingsSectionKey> = entries.toList()
    }
}
