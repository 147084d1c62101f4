/*
 * Runs once per process start: it creates the low-importance "upload" notification channel, then
 * gives its id to the upload library as the default channel, so the channel exists before any
 * upload posts to it.
 */
package app.belravo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import net.gotev.uploadservice.UploadServiceConfig

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The channel of MainActivity.startUpload's notifications.
        val channel = NotificationChannel("upload", "Uploads", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        UploadServiceConfig.initialize(this, channel.id, false)
    }
}
