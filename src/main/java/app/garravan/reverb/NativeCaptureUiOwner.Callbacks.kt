package app.garravan.reverb

/**
 * Bundles the four UI-facing callbacks so they can be handed over as one value.
 */
internal data class Callbacks(
    val isSaveFeedbackVisible: SaveFeedbackVisibleCheck,
    val onRecordingSaved: RecordingSavedListener,
    val onOpenLibrary: OpenLibraryAction,
    val onOpenBufferSettings: OpenBufferSettingsAction,
)
