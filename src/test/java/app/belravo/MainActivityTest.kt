/*
 * Robolectric tests that launch MainActivity and drive its Flutter channels through call() from
 * StartApp.kt. They check the replies and what each call leaves behind: the trimmed file's track
 * lengths, the request MockWebServer received, the notifications posted and the shared file's
 * bytes.
 */
package app.belravo

import android.content.Intent
import android.net.Uri
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val clip = File("src/test/resources/clip.mp4")
    /**
     * One temp path serves every trim in a test, so each cut overwrites the last.
     */
    private val cut = File.createTempFile("cut", ".mp4").path

    @get:Rule
    val server = MockWebServer()

    @Test
    fun startRegistersTheChannelsAndLogsTheKeyHash() {
        val activity = launch(Intent())
        assertEquals(setOf("com.belravo/trim", "com.belravo/upload", "com.belravo/trim_listen", "com.belravo"),
            activity.flutterEngine!!.dartExecutor.handlers.keys)
        // The KeyHash: log needs a signature to hash, and launch() sets one.
        assertTrue(!activity.isFinishing && ShadowLog.getLogsForTag("KeyHash:").isNotEmpty())
    }

    @Test
    fun openedInChromesTaskStartsAgainInANewTask() {
        // The Chrome task-id extra must make the activity finish and start the same intent in a
        // new task; filterEquals ignores extras, so the extra itself is not compared.
        val intent = Intent().putExtra("org.chromium.chrome.extra.TASK_ID", 0)
        val activity = launch(intent)
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing && next.filterEquals(intent) && next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /** Trims to [startMs, 2 s]: each track of the cut lasts 1 s. */
    private fun trim(channel: String, startMs: Double, source: File = clip): Any? {
        val args = mapOf("sourcePath" to source.path, "destinationPath" to cut, "startMs" to startMs, "endMs" to 2000.0)
        // Only a reply equal to the cut path has its tracks checked; error strings are returned
        // unchanged.
        return call(launch(Intent()), channel, "trim", args).also { answer ->
            if (answer == cut) MovieCreator.build(cut).tracks.forEach { assertEquals(1.0, it.duration / it.trackMetaData.timescale.toDouble(), 0.1) }
        }
    }

    @Test
    fun trimListenStreamsTheCutOrAnErrorForNoMp4OrNoFile() {
        assertEquals(cut, trim("com.belravo/trim_listen", 1000.0))
        assertEquals("error: Trim Error: no file none", trim("com.belravo/trim_listen", 0.0, File("none")))
        assertTrue("${trim("com.belravo/trim_listen", 0.0, File.createTempFile("text", ".mp4"))}".startsWith("error: Trim Error"))
    }

    @Test
    fun trimRepliesTheCutFromTheKeyFrameBeforeStartMsOrAnErrorForNoFile() {
        // For the cut to last the asserted 1 s, 1200 ms has to move back to a key frame at 1000 ms
        // in the clip.
        assertEquals(cut, trim("com.belravo/trim", 1200.0))
        assertEquals("error: Trim Error: no file none", trim("com.belravo/trim", 0.0, File("none")))
    }

    /**
     * Queues one response with [status], then uploads with every field except those named in
     * [missing].
     */
    private fun upload(status: Int, vararg missing: String): Any? {
        server.enqueue(MockResponse().setResponseCode(status))
        val args = mapOf("url" to "${server.url("/v")}", "token" to "Bearer 7", "caption" to "Sunset", "hashtag" to "#sea",
            "categories" to "travel", "sub_categories" to "beach", "filePath" to clip.path)
        return call(launch(Intent()), "com.belravo/upload", "upload", args - missing.toSet())
    }

    private fun assertNotified(message: String) {
        // Polls up to 500 times at 20 ms, about 10 s, since the outcome is posted from the
        // upload's own thread after the reply.
        for (wait in 1..500) if (!notifications().contains("Sunset: $message")) Thread.sleep(20)
        assertTrue(notifications(), notifications().contains("Sunset: $message"))
    }

    @Test
    fun uploadPostsTheFieldsAndTheVideoAndNotifiesTheOutcome() {
        assertEquals(true, upload(200))
        val request = server.takeRequest()
        // ISO-8859-1 turns each byte into one char, so the video's raw bytes can be searched for
        // as text.
        val body = request.body.readString(Charsets.ISO_8859_1)
        assertEquals("Bearer 7", request.getHeader("Authorization"))
        // Maps each part's name to the first line after the blank line that ends its headers.
        assertEquals(mapOf("caption" to "Sunset", "hashtag" to "#sea", "categories" to "travel", "sub_categories" to "beach"),
            Regex("name=\"(\\w+)\"\r\n(.+\r\n)*\r\n(.*)\r\n").findAll(body).associate { it.groupValues[1] to it.groupValues[3] })
        assertTrue(body.contains("name=\"video\"; filename=\"clip.mp4\"") && body.contains(String(clip.readBytes(), Charsets.ISO_8859_1)))
        assertNotified("Video Uploaded Succcessfully")
        // A 500 still replies true, so the failure shows only in the notification.
        assertEquals(true, upload(500))
        assertNotified("Video Upload Failed")
        assertEquals("error: Parameter missing", upload(200, "caption"))
    }

    @Test
    fun sharedVideoIsHandedOutOnce() {
        val content = Uri.parse("content://media/video/7")
        // The resolver serves the clip's bytes for this content: Uri, which has no file path to
        // read.
        shadowOf(getApplication().contentResolver).registerInputStream(content, clip.inputStream())
        for (uri in listOf(Uri.fromFile(clip), content)) {
            val activity = launch(shareIntent(uri, "video/mp4"))
            // The first request gives a path holding the clip's bytes, and the second gives an
            // empty string.
            assertArrayEquals(clip.readBytes(), File(call(activity, "com.belravo", "getSharedData", null) as String).readBytes())
            assertEquals("", call(activity, "com.belravo", "getSharedData", null))
        }
        assertEquals("", call(launch(shareIntent(Uri.fromFile(clip), "text/plain")), "com.belravo", "getSharedData", null))
    }
}
