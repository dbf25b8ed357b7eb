package app.garravan.reverb

/**
 * What was observed when publishing a document, including its prior source state.
 */
internal data class DocumentPublicationObservation(
    val displayName: String,
    val sourceUriUnchanged: Boolean,
    val oldSourceState: OutputCleanupAssetState,
    val fingerprint: StableOutputFingerprint,
)
