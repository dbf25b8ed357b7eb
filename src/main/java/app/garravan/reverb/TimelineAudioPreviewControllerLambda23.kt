/*
 * Deferred job that streams a timeline snapshot between two positions, with the flag set to false.
 * The source is a Lambda26 built with id 0. The two callbacks are TerminalStoreCleanupKtLambda2
 * with ids 2 and 3, and no prepare or cleanup step is given.
 */
package app.garravan.reverb

class TimelineAudioPreviewControllerLambda23(
    val controller: TimelineAudioPreviewController,
    val token: Long,
    val snapshot: ReverbService.TimelineSnapshot,
    val startPosition: Double,
    val endPosition: Double
) : () -> Unit {
    override fun invoke() {
        controller.stream(
            token,
            TimelineAudioPreviewControllerLambda26(controller, snapshot, startPosition, endPosition, 0.toByte()),
            false,
            TerminalStoreCleanupKtLambda2(2.toByte()),
            TerminalStoreCleanupKtLambda2(3.toByte()),
            null,
            null
        )
    }
}
