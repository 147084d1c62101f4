/*
 * Helpers that play the device and Dart for the tests: launch() builds MainActivity with a fixed
 * signature, call() runs one channel handler and waits for its first answer, and notifications()
 * renders the posted ones as text. StartApp.start uses them to launch from system properties and
 * print one call's reply.
 */
package app.belravo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.*
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start (see the README), not a test. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Logs reach stdout, the KeyHash line among them.
        ShadowLog.stream = System.out
        val share = System.getProperty("share")
        val activity = launch(if (share == null) Intent() else shareIntent(Uri.fromFile(File(share)), "video/*"))
        // With no channel property the run ends after launch.
        val channel = System.getProperty("channel") ?: return
        // JSON args become a map of their top-level values, and no args property passes null.
        val args = System.getProperty("args")?.let(::JSONObject)?.let { json -> json.keys().asSequence().associateWith { json[it] } }
        println("reply: " + call(activity, channel, System.getProperty("method"), args))
        Thread.sleep(2000) // an upload's outcome is shown after its reply
        print(notifications())
    }
}

fun shareIntent(uri: Uri, type: String): Intent = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

/** Launches MainActivity, signed as on a device. */
fun launch(intent: Intent): MainActivity {
    shadowOf(getApplication().packageManager).getInternalMutablePackageInfo(getApplication().packageName)
        .signatures = arrayOf(Signature("0a1b2c3d"))
    // setup() takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Calls [channel] as Dart does: the reply or first event, or "error: " and its code. */
fun call(activity: MainActivity, channel: String, method: String?, args: Any?): Any? {
    val answers = mutableListOf<Any?>()
    // One object serves as both result kinds, so method and event handlers report the same way; an
    // error keeps only its code.
    val sink = object : MethodChannel.Result, EventChannel.EventSink {
        override fun success(result: Any?) { answers += result }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answers += "error: $errorCode" }
    }
    when (val handler = activity.flutterEngine!!.dartExecutor.handlers[channel]) {
        is MethodChannel.MethodCallHandler -> handler.onMethodCall(MethodCall(method!!, args), sink)
        is EventChannel.StreamHandler -> handler.onListen(args!!, sink)
    }
    // Each pass idles the main looper so that posted work runs. With no handler for the channel
    // nothing answers, and null comes back after about 30 s.
    for (wait in 1..3000) if (answers.isEmpty()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return answers.firstOrNull()
}

/**
 * Gives one line per notification: "notification: title: text".
 */
fun notifications() = shadowOf(getApplication().getSystemService(NotificationManager::class.java)).allNotifications
    .joinToString("") { "notification: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}\n" }
