package app.garravan.reverb

// Shared function reference; classId selects which receiver member is invoked.
internal class NativeSettingsSectionsTilesController3(
    private val receiver: Any?,
    private val classId: Byte,
) :
    () -> Any? {
    /**
     * Branches 1 and else return Unit so every classId yields an Any? result; only branch 0 can
     * produce a value, or null.
     */
    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            val owner = receiver as NativeSettingsOwner
            // Revision is only reported once the capacity draft is ready and the view has focus.
            owner.tileActionRevision()?.toLong()
                ?.takeIf { owner.tileCapacityDraftReady() }
                ?.takeIf { owner.view.hasWindowFocus() }
        }
        1 -> {
            (receiver as NativeMainScreenView).refreshLibrarySnapshot()
            Unit
        }
        else -> {
            (receiver as PersistentAudioChunkStore).close()
            Unit
        }
    }
}
