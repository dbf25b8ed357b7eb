package app.garravan.reverb

/** Forwards live scrub motion to the waveform presentation. */
internal class MoveWaveformAction(
    private val owner: NativeRecordingInlinePlayerController.Revision
) : (Float, Float) -> Unit {
    override fun invoke(
        normalizedX: Float,
        viewportWidthPx: Float
    ) {
        // Same handling as the move step at the end of a scrub start.
        owner.moveWaveform(normalizedX, viewportWidthPx)
    }
}
