package app.garravan.reverb

/**
 * Forwards to owner.submit with no closed check of its own.
 */
private class NativeRecordingRenameSubmit(
    private val owner: NativeRecordingRenameOwner,
) : () -> Unit {
    override fun invoke() {
        owner.submit()
    }
}
