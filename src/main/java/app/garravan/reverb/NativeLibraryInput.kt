package app.garravan.reverb

/**
 * One immutable library frame. Mutable recordings, refresh state, playback proof,
 * and deletion bookkeeping remain owned by [NativeLibraryController].
 */
data class NativeLibraryInput(
    val active: Boolean,
    val initialRecordings: List<RecordingEntity>,
    val callbacks: NativeLibraryCallbacks,
)
