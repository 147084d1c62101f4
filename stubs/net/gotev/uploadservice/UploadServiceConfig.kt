// Stand-in for the upload library's 4.x UploadServiceConfig.
package net.gotev.uploadservice

import android.app.Application

object UploadServiceConfig {
    var defaultNotificationChannel: String? = null

    /**
     * Ignores context and debug, which the library uses.
     */
    fun initialize(context: Application, defaultNotificationChannel: String, debug: Boolean) {
        this.defaultNotificationChannel = defaultNotificationChannel
    }
}
