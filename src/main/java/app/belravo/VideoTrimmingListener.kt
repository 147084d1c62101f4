/*
 * Callbacks of a trim: only onFinishedTrimming has no default, and the others do nothing unless
 * overridden.
 */
package app.belravo

import android.net.Uri

interface VideoTrimmingListener {
    fun onVideoPrepared() {}
    fun onTrimStarted() {}
    fun onFinishedTrimming(uri: Uri?)
    fun onErrorWhileViewingVideo(what: Int, extra: Int) {}
}
