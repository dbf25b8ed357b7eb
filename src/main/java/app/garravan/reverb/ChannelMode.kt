/*
 * Mono or stereo capture; storageCode is what the preferences store.
 */
package app.garravan.reverb

enum class ChannelMode(val storageCode: Int, val channelCount: Int, val labelRes: Int) {
    MONO(0, 1, R.string.channel_mode_mono),
    STEREO(1, 2, R.string.channel_mode_stereo);

    companion object {
        @JvmStatic
        fun fromStorageCode(code: Int): ChannelMode? = entries.firstOrNull { it.storageCode == code }
    }
}
