/*
 * A newer release; versionName also names the downloaded APK file.
 */
package eu.torvefen.messageme.data

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releasedAt: String,
    val releaseNotes: String
)
