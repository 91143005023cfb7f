/*
 * Registers a single default-importance channel under CHANNEL_ID; calling this again with the same
 * id adds no second channel, so it can run on every start.
 */
package eu.torvefen.messageme.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notifications {
    // Also named in the manifest as Firebase Messaging's default channel.
    const val CHANNEL_ID = "nachrichten"

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Nachrichten", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
