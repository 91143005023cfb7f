/*
 * Downloads a newer APK through the system download manager and, once that exact download reports
 * completion, opens the package installer on it. downloadAndInstall deletes any old copy, enqueues
 * the request, then registers a one-shot receiver on the application context. The receiver
 * captures the download id and the target File, then builds a FileProvider content Uri and
 * launches the install intent.
 */
package eu.torvefen.messageme

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import eu.torvefen.messageme.data.AppUpdate
import java.io.File

/** Installiert das heruntergeladene APK über den Installer-Dialog (FileProvider-Uri). */
object UpdateInstaller {

    fun downloadAndInstall(activity: MainActivity, update: AppUpdate) {
        val file = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "messageme-${update.versionName}.apk"
        )
        // The receiver opens this fixed path, so an older file of the same name must not be left
        // behind.
        file.delete()

        val dm = activity.getSystemService(DownloadManager::class.java)
        val request = DownloadManager.Request(Uri.parse(update.downloadUrl))
            .setTitle("MessageMe ${update.versionName}")
            .setDescription("Aktualisierung wird heruntergeladen …")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                activity, Environment.DIRECTORY_DOWNLOADS, "messageme-${update.versionName}.apk"
            )
        val downloadId = dm.enqueue(request)
        val app = activity.applicationContext

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Completion broadcasts arrive for every download; any other id, or a missing id
                // (-1), is ignored and the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                app.unregisterReceiver(this)
                val uri = FileProvider.getUriForFile(
                    app, "eu.torvefen.messageme.dateien", file
                )
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is needed when starting from the application context, and the read
                    // grant lets the installer open the content Uri.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                app.startActivity(install)
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The overload taking an export flag exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
    }
}
