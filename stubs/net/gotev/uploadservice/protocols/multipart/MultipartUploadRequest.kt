// Stand-in for the upload library's 4.x MultipartUploadRequest: sends the request with OkHttp on a
// thread of its own and shows its config's notifications.
package net.gotev.uploadservice.protocols.multipart

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import java.io.File
import java.util.UUID
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class MultipartUploadRequest(private val context: Context, serverUrl: String) {
    private val request = Request.Builder().url(serverUrl)
    private val body = MultipartBody.Builder().setType(MultipartBody.FORM)
    private var method = "POST"
    private lateinit var notificationConfig: (Context, String) -> UploadNotificationConfig

    fun setMethod(method: String) = apply { this.method = method }

    fun addHeader(headerName: String, headerValue: String) = apply { request.addHeader(headerName, headerValue) }

    fun addParameter(paramName: String, paramValue: String) = apply { body.addFormDataPart(paramName, paramValue) }

    fun addFileToUpload(filePath: String, parameterName: String) =
        apply { File(filePath).let { body.addFormDataPart(parameterName, it.name, it.asRequestBody()) } }

    fun setNotificationConfig(config: (context: Context, uploadId: String) -> UploadNotificationConfig) =
        apply { notificationConfig = config }

    fun startUpload(): String {
        val uploadId = UUID.randomUUID().toString()
        val config = notificationConfig(context, uploadId)
        val call = OkHttpClient().newCall(request.method(method, body.build()).build())
        // Title and message are shown as given, while the library first replaces its placeholders
        // in them.
        fun show(status: UploadNotificationStatusConfig) = context.getSystemService(NotificationManager::class.java)
            .notify(uploadId.hashCode(), Notification.Builder(context, config.notificationChannelId).setContentTitle(status.title)
                .setContentText(status.message).setSmallIcon(android.R.drawable.stat_sys_upload).build())
        show(config.progress)
        // The library runs uploads in its own service and retries failures; here one OkHttp call
        // runs once on a bare thread.
        Thread {
            show(if (runCatching { call.execute().use { it.isSuccessful } }.getOrDefault(false)) config.success else config.error)
        }.start()
        return uploadId
    }
}
