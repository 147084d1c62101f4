/*
 * Hosts the Flutter UI and serves four Dart channels from one activity: a trim call that answers
 * with the destination path when done, an upload call that queues a multipart POST, an event
 * stream that reports trim completion or failure, and a getter for a video path shared in from
 * another app. A shared video is resolved during onCreate into sharedFilePath, which the getter
 * hands over once. Trimming runs on BackgroundExecutor, and replies from those tasks go back
 * through runOnUiThread before reaching a result or event sink.
 */
package app.belravo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.util.Log

import com.lb.video_trimmer_library.utils.BackgroundExecutor

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.IOException
import java.security.MessageDigest

import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

class MainActivity : FlutterActivity() {

    /**
     * Holds the listener made by the most recent stream listen; each new listen overwrites it, so
     * each trim task works from its own captured copy instead of reading this field.
     */
    var videoTrimmingListener: VideoTrimmingListener? = null
    val TAG = "FlutterActivity"
    /**
     * These names must match the strings used on the Dart side; TRIM_LISTEN is an event stream and
     * the other three are method channels.
     */
    private val TRIM_CHANNEL = "com.belravo/trim"
    private val UPLOAD_CHANNEL = "com.belravo/upload"
    private val TRIM_LISTEN = "com.belravo/trim_listen"
    private val SHARE_CHANNEL = "com.belravo"
    /**
     * Written only by handleIntent during onCreate; the getSharedData handler is its only reader.
     */
    private var sharedFilePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        // When the launching intent carries a task-id extra equal to this activity's own task, the
        // activity finishes and relaunches the same intent with FLAG_ACTIVITY_NEW_TASK; this
        // instance still continues through onCreate below.
        if (intent.getIntExtra(
                "org.chromium.chrome.extra.TASK_ID",
                -1
            ) == taskId
        ) {
            finish()
            // and launch the original activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        super.onCreate(savedInstanceState)
        // Only the launching intent is inspected, so a shared video is captured once for each
        // creation of the activity.
        handleIntent(intent)

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // createKeyHash returns nothing and only writes hashes to the log; getPackageInfo throws
        // if the named package is not installed.
        createKeyHash(this, "belravo.video.talent.chat.event.earn")

        MethodChannel(flutterEngine.dartExecutor, TRIM_CHANNEL).setMethodCallHandler { call, result ->
            val args = call.arguments<Map<*, *>>()
            if (call.method == "trim") {
                val pathSrc = args?.get("sourcePath") as String?
                val pathDst = args?.get("destinationPath") as String?
                val start = args?.get("startMs") as Double
                val end = args?.get("endMs") as Double
                if (pathSrc != null && pathDst != null) {
                    val videoFile = File(pathSrc)
                    val fileDst = File(pathDst)
                    // The source must be an existing regular file; a missing path or a directory
                    // is reported straight away and no task is started.
                    if (videoFile.exists() && videoFile.isFile) {
                        // The trim runs off the main thread, and the Dart future stays pending
                        // until the listener fires or an exception is caught.
                        BackgroundExecutor.execute(object : BackgroundExecutor.Task(null, 0L, null) {
                            override fun execute() {
                                try {
                                    // The millisecond doubles are truncated by toLong, so startMs
                                    // 1500.0 and endMs 4200.9 become 1500 and 4200, and the
                                    // duration passed is 2700.
                                    TrimVideoUtils.startTrim(applicationContext, Uri.fromFile(videoFile), fileDst,
                                        start.toLong(), end.toLong(), (end.toLong() - start.toLong()),
                                        object : VideoTrimmingListener {
                                            override fun onFinishedTrimming(uri: Uri?) {
                                                // Replies with the destination path the caller
                                                // supplied, not the uri given to the listener, and
                                                // posts it to the UI thread because channel results
                                                // are answered on the main thread.
                                                runOnUiThread { result.success(pathDst) }
                                            }
                                        })
                                } catch (throwable: Throwable) {
                                    runOnUiThread {
                                        // Any Throwable from startTrim becomes a Dart error whose
                                        // code string carries the exception message.
                                        result.error("Trim Error exception: ${throwable.message}", null, null)
                                    }
                                }
                            }
                        })
                    } else {
                        result.error("Trim Error: no file $pathSrc", null, null)
                    }
                } else {
                    // Reached when either path is absent from the arguments.
                    result.error("Parameter missing", null, null)
                }
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor,
            UPLOAD_CHANNEL
        ).setMethodCallHandler { call, result ->
            val args = call.arguments<Map<*, *>>()
            if (call.method == "upload") {
                val url = args?.get("url") as String?
                val bearer = args?.get("token") as String?
                val caption = args?.get("caption") as String?
                val hashtag = args?.get("hashtag") as String?
                val categories = args?.get("categories") as String?
                val sub_categories = args?.get("sub_categories") as String?
                val dstPath = args?.get("filePath") as String?

                if (url != null && dstPath != null && bearer != null && caption != null && hashtag != null && categories != null && sub_categories != null) {
                    // All seven arguments must be non-null; if one is missing, nothing is queued
                    // and Dart gets Parameter missing.
                    startUpload(
                        url,
                        dstPath,
                        bearer,
                        caption,
                        hashtag,
                        categories,
                        sub_categories
                    )
                    // true only means the request was handed to the upload service; progress and
                    // outcome appear in the notification and are not sent back to Dart.
                    result.success(true)
                } else {
                    result.error("Parameter missing", null, null)
                }

            }
        }

        // Each subscription carries its own trim request in its listen arguments, so listening is
        // what starts a trim; the stream then emits the destination path on success or an error on
        // failure.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, TRIM_LISTEN)
            .setStreamHandler(object : EventChannel.StreamHandler {

                override fun onListen(args: Any, events: EventChannel.EventSink) {
                    Log.w(TAG, "adding listener")
                    val arg = args as Map<*, *>
                    val pathSrc = arg["sourcePath"] as String?
                    val pathDst = arg["destinationPath"] as String?
                    val start = arg["startMs"] as Double
                    val end = arg["endMs"] as Double

                    Log.e(TAG, "pathSrc $pathSrc   pathDst $pathDst   start $start   end $end")
                    if (pathSrc != null && pathDst != null) {
                        val videoFile = File(pathSrc)
                        val fileDst = File(pathDst)
                        if (videoFile.exists() && videoFile.isFile) {
                            try {
                                Log.e(TAG, "pathSrc File Exist")
                                // A new listener per listen binds this subscription's events sink
                                // and pathDst.
                                videoTrimmingListener = object : VideoTrimmingListener {

                                    override fun onVideoPrepared() {
                                        Log.w(TAG, "onVideoPrepared()")
                                    }

                                    override fun onTrimStarted() {
                                        Log.w(TAG, "onTrimStarted()")
                                    }

                                    override fun onFinishedTrimming(uri: Uri?) {
                                        Log.d(TAG, "onFinishedTrimming()")
                                        runOnUiThread {
                                            events.success(pathDst)
                                        }
                                    }

                                    override fun onErrorWhileViewingVideo(what: Int, extra: Int) {
                                        Log.e(TAG, "onFailed() $what")
                                        runOnUiThread {
                                            events.error("Trim Error code: $what", null, null)
                                        }
                                    }
                                }
                                // Runs synchronously on the listening thread before the task is
                                // queued, and only logs.
                                videoTrimmingListener?.onTrimStarted()
                                // Another listen may replace the field before the task runs.
                                val listener = videoTrimmingListener!!
                                BackgroundExecutor.execute(object : BackgroundExecutor.Task(null, 0L, null) {
                                    override fun execute() {
                                        try {
                                            // Same truncation as the method channel: startMs 0.0
                                            // and endMs 3000.0 give start 0, end 3000 and a
                                            // duration of 3000.
                                            TrimVideoUtils.startTrim(
                                                applicationContext,
                                                Uri.fromFile(videoFile),
                                                fileDst,
                                                start.toLong(),
                                                end.toLong(),
                                                (end.toLong() - start.toLong()),
                                                listener
                                            )
                                        } catch (throwable: Throwable) {
                                            runOnUiThread {
                                                events.error("Trim Error exception: ${throwable.message}", null, null)
                                            }
                                        }
                                    }
                                })
                            } catch (e: IOException) {
                                e.printStackTrace()
                                // An IOException caught here is sent on the current thread rather
                                // than through runOnUiThread.
                                events.error(e.message, null, null)
                            }
                        } else {
                            events.error("Trim Error: no file $pathSrc", null, null)
                        }
                    } else {
                        events.error("Parameter missing", null, null)
                    }

                }

                override fun onCancel(arguments: Any) {
                    // Cancelling only logs; a trim that is already queued still runs and can still
                    // post to the sink.
                    Log.w(TAG, "cancelling listener")
                }
            })


        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SHARE_CHANNEL).setMethodCallHandler { call, result ->
            Log.e(TAG, "handleIntent: 11")
            // Return the path that onCreate recorded once, then clear it so the same share is not
            // delivered twice; "" means nothing was shared.
            if (call.method == "getSharedData") {
                Log.e(TAG, "handleIntent: 12")
                result.success(sharedFilePath)
                sharedFilePath = ""
            }
        }

    }

    private fun handleIntent(intent: Intent) {
        Log.e(TAG, "handleIntent: 0 " + intent.action)
        if(intent.action == Intent.ACTION_SEND) {
            Log.e(TAG, "handleIntent: 1")
            intent.type?.let { type ->
                if (type.startsWith("video/")) {
                    Log.e(TAG, "handleIntent: 2")
                    (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { uri ->
                        Log.e(TAG, "handleIntent: " + uri.path)
                        // SharedFileUtils turns the shared Uri into a file path; a null result is
                        // stored as the same empty marker used when nothing is shared.
                        sharedFilePath = SharedFileUtils(applicationContext).getPath(uri) ?: ""
                    }
                }
            }
        }
    }

    /**
     * Logs one Base64 SHA-1 hash for each signing certificate of the given package, read through
     * GET_SIGNATURES; each 20-byte digest encodes to 28 Base64 characters.
     */
    fun createKeyHash(activity: Activity, yourPackage: String) {
        var info: PackageInfo = activity.packageManager.getPackageInfo(yourPackage, PackageManager.GET_SIGNATURES)
        for (signature in info.signatures) {
            var md: MessageDigest = MessageDigest.getInstance("SHA")
            md.update(signature.toByteArray())
            // Base64.DEFAULT appends a line break to the output.
            var keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT)
            Log.e("KeyHash:", keyHash)
        }
    }


    /**
     * Builds a multipart POST with the token sent as-is as the Authorization header, the four text
     * fields as form parameters and the file under the part name video, then hands it to the
     * library's background upload service. UploadServiceConfig.defaultNotificationChannel must
     * already be set, because it is read with !! when the notification config is built, and every
     * notification state uses the caption as its title.
     */
    fun startUpload(url: String, filePath: String, token: String, caption: String, hashtag: String, categories: String, sub_categories: String) {
        MultipartUploadRequest(this, serverUrl = url)
            .setMethod("POST")
            .addHeader("Authorization", token)
            .addParameter("caption", caption)
            .addParameter("hashtag", hashtag)
            .addParameter("categories", categories)
            .addParameter("sub_categories", sub_categories)
            .addFileToUpload(filePath = filePath, parameterName = "video")
            .setNotificationConfig { context, uploadId ->
                UploadNotificationConfig(
                    notificationChannelId = UploadServiceConfig.defaultNotificationChannel!!,
                    isRingToneEnabled = true,
                    progress = UploadNotificationStatusConfig(
                        title = caption,
                        message = "Uploading Video"
                    ),
                    success = UploadNotificationStatusConfig(
                        title = caption,
                        message = "Video Uploaded Succcessfully"
                    ),
                    error = UploadNotificationStatusConfig(
                        title = caption,
                        message = "Video Upload Failed"
                    ),
                    cancelled = UploadNotificationStatusConfig(
                        title = caption,
                        message =  "Video Upload Cancelled"
                    )
                )
            }
            .startUpload()
    }
}
