// Stand-in for the upload library's 4.x notification settings.
package net.gotev.uploadservice.data

/**
 * Holds only title and message, unlike the library's class, which also has icon, click-intent and
 * action settings.
 */
data class UploadNotificationStatusConfig(val title: String, val message: String)

data class UploadNotificationConfig(
    val notificationChannelId: String,
    val isRingToneEnabled: Boolean,
    val progress: UploadNotificationStatusConfig,
    val success: UploadNotificationStatusConfig,
    val error: UploadNotificationStatusConfig,
    val cancelled: UploadNotificationStatusConfig
)
