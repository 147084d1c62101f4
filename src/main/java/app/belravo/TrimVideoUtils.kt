/*
 * Cuts an MP4 with isoparser. After a header check, the start moves back to a video key frame and
 * each track is cropped to its own samples for the same seconds. The listener hears only of a
 * written file, and any failure throws out of startTrim instead.
 */
package app.belravo

import android.content.Context
import android.net.Uri
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object TrimVideoUtils {

    /** Writes to [dst] the MP4 at [src] cut to [startMs, endMs], every track to the same span. */
    fun startTrim(context: Context, src: Uri, dst: File, startMs: Long, endMs: Long, durationMs: Long, callback: VideoTrimmingListener) {
        // isoparser never returns from a file that is no MP4; an MP4 opens with its ftyp box.
        val head = File(src.path!!).inputStream().use { it.readNBytes(8) }
        if (head.size < 8 || String(head, 4, 4) != "ftyp") throw IOException("No MP4: $src")
        val movie = MovieCreator.build(src.path)
        var start = startMs / 1000.0
        // The cut starts on the last key frame at or before startMs, so that the video can be decoded.
        movie.tracks.firstOrNull { it.syncSamples?.isNotEmpty() == true }?.let { video ->
            val times = times(video)
            // Sync samples are numbered from 1, hence the -1. E.g. with key frames at 0 s and 1 s
            // and startMs 1200, start 1.2 becomes 1.0; with no key frame at or before it, start
            // stays as given.
            start = video.syncSamples.map { times[it.toInt() - 1] }.lastOrNull { it <= start } ?: start
        }
        // Each range ends before the first sample at or after endMs, so every track stops at its
        // own sample edge.
        movie.tracks = movie.tracks.map { CroppedTrack(it, sampleAt(it, start), sampleAt(it, endMs / 1000.0)) }
        FileOutputStream(dst).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
        callback.onFinishedTrimming(Uri.fromFile(dst))
    }

    /**
     * Start time of each sample in seconds: durations 512, 512, 512 at timescale 1024 give 0.0,
     * 0.5, 1.0.
     */
    private fun times(track: Track) =
        track.sampleDurations.toList().runningFold(0L, Long::plus).dropLast(1).map { it.toDouble() / track.trackMetaData.timescale }

    /** The first sample that starts at or after [seconds]. */
    private fun sampleAt(track: Track, seconds: Double) =
        times(track).indexOfFirst { it >= seconds }.let { if (it < 0) track.samples.size else it }.toLong()
}
