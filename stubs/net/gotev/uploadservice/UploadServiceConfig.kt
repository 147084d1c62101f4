// Stand-in for the upload library's 4.x UploadServiceConfig (Maven Central serves only 3.3, another API).
package net.gotev.uploadservice

import android.app.Application

object UploadServiceConfig {
    var defaultNotificationChannel: String? = null

    fun initialize(context: Application, defaultNotificationChannel: String, debug: Boolean) {
        this.defaultNotificationChannel = defaultNotificationChannel
    }
}
