package app.garravan.reverb

/**
 * Forwards to owner.submit (FunctionReferenceAdapter case 7) with no closed check of its own.
 */
internal class NativeRecordingRenameSubmit(
    private val owner: NativeRecordingRenameOwner,
) : () -> Unit {
    override fun invoke() {
        app.garravan.reverb.nativeui.FunctionReferenceAdapter(
            0, owner, NativeRecordingRenameOwner::class.java, "submit", "submit()V", 0, 7.toByte(),
        ).invoke()
    }
}
