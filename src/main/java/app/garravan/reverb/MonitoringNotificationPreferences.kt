/*
 * Rules for the pending-capture notification's quick save in the settings draft: switching it on
 * needs a positive duration, so an unset one takes the default.
 */
package app.garravan.reverb

internal object MonitoringNotificationPreferences {
    data class QuickSaveChange(val enabled: Boolean, val seconds: Int)

    fun changePendingQuickSaveEnabled(enabled: Boolean, seconds: Int, requestedEnabled: Boolean): QuickSaveChange =
        QuickSaveChange(
            requestedEnabled,
            if (requestedEnabled && seconds <= 0) RecorderPreferences.DEFAULT_QUICK_SAVE_SECONDS else seconds,
        )
}
