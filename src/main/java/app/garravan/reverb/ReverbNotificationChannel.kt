/*
 * The notification channels the app posts to. id is the platform channel id, the resources give
 * its localized name and description, and initialImportance applies only when the channel is
 * first created; after that the user's choice stands.
 */
package app.garravan.reverb

import android.app.NotificationManager

enum class ReverbNotificationChannel(
    val id: String,
    val nameResource: Int,
    val descriptionResource: Int,
    val initialImportance: Int,
) {
    // The recorder's own channel: save progress and saved recordings.
    SAVE_RESULTS(
        DurableSaveNotificationsKt.DURABLE_SAVE_CHANNEL,
        R.string.channel_save_results_name,
        R.string.channel_save_results_description,
        NotificationManager.IMPORTANCE_LOW,
    ),

    // The reminder to resume recording after the device restarted.
    RESTART_REMINDERS(
        BootResumeNotification.CHANNEL_ID,
        R.string.channel_restart_reminders_name,
        R.string.channel_restart_reminders_description,
        NotificationManager.IMPORTANCE_DEFAULT,
    ),

    // The status of an automatic resume after a restart: trying, or why it failed.
    AUTOMATIC_START(
        "recording-auto-start",
        R.string.channel_automatic_start_name,
        R.string.channel_automatic_start_description,
        NotificationManager.IMPORTANCE_DEFAULT,
    ),
}
