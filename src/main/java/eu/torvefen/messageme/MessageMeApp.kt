/*
 * Application subclass that calls Notifications.createChannel once per process start, before any
 * activity is created.
 */
package eu.torvefen.messageme

import android.app.Application
import eu.torvefen.messageme.push.Notifications

class MessageMeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannel(this)
    }
}
