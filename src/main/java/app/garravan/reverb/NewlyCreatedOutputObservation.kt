package app.garravan.reverb

/** Content-provider observation of a newly created output. */
internal data class NewlyCreatedOutputObservation(
    val displayName: String?,
    val sizeBytes: Long,
    val sizeKnown: Boolean,
    val isFile: Boolean,
    val pending: Boolean? = null,
    val directoryMatches: Boolean,
    val providerIdentity: String = "",
)
