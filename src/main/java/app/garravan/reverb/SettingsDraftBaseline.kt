/*
 * Keeps a normalized settings draft together with the raw silence text, which may be absent.
 */
package app.garravan.reverb

data class SettingsDraftBaseline(
    val normalized: SettingsUiDraft,
    val silenceRaw: String?
)
