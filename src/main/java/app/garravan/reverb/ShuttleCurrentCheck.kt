/*
 * Invoking it runs the controller's shuttle-current check for the stored token and scrub
 * authority.
 */
package app.garravan.reverb

internal class ShuttleCurrentCheck(
    private val controller: TimelineAudioPreviewController,
    private val token: Long,
    private val authority: RecordingScrubAuthority
) : Function0<Unit> {
    override fun invoke() {
        controller.checkShuttleCurrent(token, authority)
    }
}
