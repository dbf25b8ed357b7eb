package app.garravan.reverb.nativeui

/**
 * Class id 0 dismisses the menu of a choice; any other id reads whether the progress view's
 * accessibility node is present.
 */
internal class SettingsAudioMenuHostCallback(
    private val classId: Byte,
    private val closeable: AutoCloseable,
    private val argument: Any?,
) : () -> Any? {
    /**
     * The argument type must match the id: a SettingsAudioChoice for id 0, a
     * SettingsCalibrationProgressView otherwise, or the cast throws.
     */
    override fun invoke(): Any? =
        when (classId.toInt()) {
            0 -> {
                (closeable as SettingsAudioMenuHost)
                    .dismiss((argument as SettingsAudioChoice))
                // Unit is returned because the dismissal result carries no value.
                Unit
            }
            else -> {
                val property = closeable as CaptureClearProgressBody
                val host = property.host
                host.accessibility
                    .sourceNode((argument as SettingsCalibrationProgressView), 0f)
                    .present
            }
        }
}
