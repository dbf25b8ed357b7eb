/*
 * Which of the two capture buffers are enabled, as onboarding reads and writes it: a buffer is on
 * while its length, kept with the other recorder preferences, is above 0.
 */
package app.garravan.reverb

import android.content.Context

object RecorderBufferPreferences {
    @JvmStatic
    fun getBufferConfiguration(context: Context): ConfiguredBufferAvailability =
        RecorderPreferences.getConfiguredBufferAvailability(context)

    @JvmStatic
    fun setBuffers(context: Context, oneShotEnabled: Boolean, loopingEnabled: Boolean): Boolean =
        RecorderPreferences.setBufferAvailability(context, oneShotEnabled, loopingEnabled)
}
