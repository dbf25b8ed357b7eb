/*
 * Stores each list it is given as the controller's current recordings.
 */
package app.garravan.reverb

private class RecordingsUpdater(
    private val controller: NativeLibraryController,
) : (List<RecordingEntity>) -> Unit {
    override fun invoke(value: List<RecordingEntity>) {
        controller.recordings = value
    }
}
