package app.garravan.reverb

internal class NativeSettingsSectionsRecordingExternalSyntheticLambda11(
    private val recording: NativeSettingsSectionsRecording,
    private val classId: Byte
) : (Any?) -> String {
    override fun invoke(value: Any?): String {
        when (classId.toInt()) {
            0 -> {
                val mode = value as ChannelMode
                return recording.audioLabel(mode.labelRes)
            }

            1 -> {
                val format = value as PcmSampleFormat
                return recording.audioLabel(format.labelRes)
            }

            2 -> {
                val rate = value as Int
                val sampleRateLabels = recording.sampleRateLabels
                // The first lookup of a rate, for example 48000, builds its label with
                // RecorderPreferences.sampleRateLabel and stores it. Later lookups of 48000 return
                // the stored text.
                var label = sampleRateLabels[rate]
                if (label == null) {
                    label = RecorderPreferences.sampleRateLabel(rate)
                    sampleRateLabels[rate] = label
                }
                return label
            }

            3 -> {
                val mode = value as AudioSourceMode
                return recording.audioLabel(mode.labelRes)
            }

            else -> {
                val mode = value as InputRouteMode
                return recording.audioLabel(mode.labelRes)
            }
        }
    }
}
