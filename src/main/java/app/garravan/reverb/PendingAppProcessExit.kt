package app.garravan.reverb

/** A pending exit of the app process identified by its marker. */
internal data class PendingAppProcessExit(
    val marker: AppProcessMarker,
    val endedByMillis: Long,
)
