/*
 * Creates, updates and retires notification channels, and writes to the platform only when a
 * channel is new or its localized name or description has changed. ensure looks up a channel by id
 * and builds one with the initial importance only if it is missing. It then passes the channel to
 * updateMetadata. The shared scope runs tasks one at a time on the IO pool, and the supervisor job
 * keeps one failed task from cancelling the rest.
 */
package app.garravan.reverb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ReverbNotificationChannels {
    val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO.limitedParallelism(1)
    )

    fun ensure(context: Context, channel: ReverbNotificationChannel) {
        val id = channel.id
        val notificationManager =
            context.getSystemService(NotificationManager::class.java) ?: return
        val existingChannel = notificationManager.getNotificationChannel(id)
        // An existing channel keeps its current importance; initialImportance applies only at
        // creation.
        val notificationChannel = existingChannel ?: NotificationChannel(
            id,
            context.getString(channel.nameResource),
            channel.initialImportance
        )
        updateMetadata(
            context = context,
            notificationManager = notificationManager,
            notificationChannel = notificationChannel,
            channel = channel,
            created = existingChannel == null
        )
    }

    fun updateMetadata(
        context: Context,
        notificationManager: NotificationManager,
        notificationChannel: NotificationChannel,
        channel: ReverbNotificationChannel,
        created: Boolean
    ) {
        val name = context.getString(channel.nameResource)
        val description = context.getString(channel.descriptionResource)
        // Skips the write when nothing changed, so repeated refreshes with the same locale make no
        // createNotificationChannel call.
        if (!created &&
            notificationChannel.name?.toString() == name &&
            notificationChannel.description == description
        ) return

        notificationChannel.name = name
        notificationChannel.description = description
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun retireLegacySaveProgress(notificationManager: NotificationManager) {
        val legacyId = "durable-save-progress"
        // Returns when the legacy channel is already gone.
        notificationManager.getNotificationChannel(legacyId) ?: return
        val hasLegacyNotification =
            notificationManager.activeNotifications.any { it.notification.channelId == legacyId }
        // A legacy notification is still showing: keep its channel unless the recorder channel is disabled.
        if (hasLegacyNotification &&
            notificationManager
                .getNotificationChannel("ReverbRecorderChannel")
                ?.importance != NotificationManager.IMPORTANCE_NONE
        ) return
        // Reached when no legacy notification is active or the recorder channel's importance is
        // NONE; a missing recorder channel keeps the legacy channel.
        notificationManager.deleteNotificationChannel(legacyId)
    }
}
