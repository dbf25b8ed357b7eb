/*
 * Opens the PCM of a preview for the controller, chosen by classId. Id 0 leases the part of a
 * timeline snapshot between two positions and streams it as a TimelineStream; an empty or closed
 * snapshot fails with "No audio available for preview".
 */
package app.garravan.reverb

class TimelineAudioPreviewControllerLambda26(
    val controller: TimelineAudioPreviewController,
    val snapshot: ReverbService.TimelineSnapshot,
    val startSeconds: Double,
    val endSeconds: Double,
    val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        val child = checkNotNull(snapshot.acquireRange(startSeconds, endSeconds)) { "No audio available for preview" }
        return TimelineStream(child, startSeconds, endSeconds, snapshot)
    }
}
