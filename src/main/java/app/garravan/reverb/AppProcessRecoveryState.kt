package app.garravan.reverb

/**
 * Latest complete process state plus interrupted predecessors.
 */
internal data class AppProcessRecoveryState(
    val current: AppProcessMarker,
    val pending: List<AppPendingStateMarker> = emptyList(),
    val sourceVersion: Int = 2,
    val oversizedOwnerDigest: List<String> = emptyList()
)
