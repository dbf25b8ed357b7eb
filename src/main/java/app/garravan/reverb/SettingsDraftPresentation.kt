/*
 * Immutable snapshot of the settings draft screen: readiness and persisting flags, the saved
 * baseline beside the displayed draft, and revision counters.
 */
package app.garravan.reverb

data class SettingsDraftPresentation(
    val activation: Any,
    val active: Boolean,
    val hydrated: Boolean,
    val interactionReady: Boolean,
    val persisting: Boolean,
    val baseline: SettingsSnapshot,
    val displayed: SettingsUiDraft,
    val hasUnsavedChanges: Boolean,
    val editRevision: Long,
    val outputSelectionRevision: Long,
    val calibrationResetRevision: Int,
    val originalSilenceRaw: String?
)
