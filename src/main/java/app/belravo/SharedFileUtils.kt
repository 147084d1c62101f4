/*
 * Turns a shared Uri into a file path: a readable file: Uri is used where it lies, and any other
 * Uri is copied through the content resolver into a new temp file in the cache directory.
 */
package app.belravo

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class SharedFileUtils(private val context: Context) {

    /** A readable path to [uri]'s bytes: a file: Uri's path, else a copy in the cache. */
    fun getPath(uri: Uri): String? {
        // A file: Uri with no path or an unreadable file gives null, and the resolver is not
        // tried.
        if (uri.scheme == "file") return uri.path?.takeIf { File(it).canRead() }
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                File.createTempFile("shared", null, context.cacheDir).also { file ->
                    file.outputStream().use { input.copyTo(it) }
                }.path
            }
        } catch (e: IOException) {
            null
        }
    }
}
