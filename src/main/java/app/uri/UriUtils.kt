/*
 * Converts a file-scheme Uri to a File built from its path. Any other scheme or a null path throws
 * IllegalArgumentException.
 */
package app.uri

import android.net.Uri

import java.io.File

object UriUtils {
  @JvmStatic
  fun toFile(uri: Uri): File {
    require(uri.scheme == "file") { "Uri lacks 'file' scheme: $uri" }
    val path = uri.path ?: throw IllegalArgumentException("Uri path is null: $uri")

    return File(path)
  }
}
