/*
 * What the automatic resume after a reboot shows: Trying while a resume attempt runs (since the
 * capture intent time intentMillis), or Failed with the reason, an optional notification text and
 * the error behind it. intentCleared is true when the failure also ended the capture intent, so
 * the ordinary reminder is withdrawn.
 */
package app.garravan.reverb

sealed class BootAutomaticNotice {
    data class Trying(val intentMillis: Long) : BootAutomaticNotice()

    data class Failed(
        val reason: BootResumeFailure?,
        val notification: String?,
        val fallback: Throwable?,
        val intentCleared: Boolean,
    ) : BootAutomaticNotice()
}
