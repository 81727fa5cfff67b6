package app.downloads

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import network.HttpClientFactory
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class DownloadsModule : Module() {
  /**
   * Written by download and read by cancelAsync, which can run while a download is still in
   * progress, so the map must tolerate concurrent access.
   */
  private val activeCalls = ConcurrentHashMap<Long, Call>()

  private val context: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("ElveniaPublicDownloads")
    Events("onDownloadProgress")

    AsyncFunction("downloadAsync") { taskId: Double, url: String, title: String, headersJson: String, localUri: String? ->
      download(taskId.toLong(), url, title, headersJson, localUri)
    }

    AsyncFunction("cancelAsync") { taskId: Double ->
      val call = activeCalls.remove(taskId.toLong())
      // Cancelling makes the blocking execute or stream read inside download throw an IOException,
      // which download logs and rethrows.
      call?.cancel()
    }

    AsyncFunction("deleteAsync") { localUri: String ->
      deleteLocalFile(localUri)
    }

    AsyncFunction("getFileInfoAsync") { localUri: String ->
      val state = getFileState(localUri)
      mapOf(
        "exists" to state.exists,
        "size" to state.size.toDouble(),
      )
    }

    AsyncFunction("openFileAsync") { localUri: String, mimeType: String ->
      openFile(localUri, mimeType)
    }

    AsyncFunction("openDownloadsDirectoryAsync") {
      showDownloads()
    }
  }

  private fun deleteLocalFile(localUri: String) {
    if (localUri.startsWith("content://")) {
      context.contentResolver.delete(Uri.parse(localUri), null, null)
      return
    }

    if (localUri.startsWith("file://")) {
      val path = Uri.parse(localUri).path ?: return
      File(path).delete()
      return
    }

    File(localUri).delete()
  }

  private fun getFileState(localUri: String): FileState {
    if (localUri.startsWith("content://")) {
      return DownloadFiles.resolve(context, Uri.parse(localUri))
    }

    if (localUri.startsWith("file://")) {
      val path = Uri.parse(localUri).path ?: return FileState(false, 0L)
      val file = File(path)
      return FileState(file.exists(), if (file.exists()) file.length() else 0L)
    }

    val file = File(localUri)
    return FileState(file.exists(), if (file.exists()) file.length() else 0L)
  }

  /**
   * The authority must match a FileProvider declared for this package with this suffix, or
   * getUriForFile throws IllegalArgumentException.
   */
  private fun getFileUri(file: File): Uri {
    return FileProvider.getUriForFile(
      context,
      context.packageName + ".ElveniaPublicDownloadsFileProvider",
      file,
    )
  }

  private fun showDownloads() {
    val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
      // The flag is required because the activity is started from the application context rather
      // than from an activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
  }

  private fun openFile(localUri: String, mimeType: String) {
    val uri = when {
      localUri.startsWith("content://") -> Uri.parse(localUri)
      localUri.startsWith("file://") -> {
        val path = Uri.parse(localUri).path ?: return
        getFileUri(File(path))
      }
      else -> getFileUri(File(localUri))
    }

    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, mimeType)
      // Lets the receiving viewer read the content URI, which it could not otherwise access.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
  }

  private fun download(
    taskId: Long,
    url: String,
    title: String,
    headersJson: String,
    localUri: String?,
  ): Map<String, Any?> {
    var currentCall: Call? = null

    try {
      val headers = parseHeaders(headersJson)
      val target = createTarget(title, localUri)
      var downloadedSize = target.existingSize()
      val requestBuilder = Request.Builder().url(url)
      headers.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
      // For example, with 1000 bytes already on disk the request carries "Range: bytes=1000-".
      if (downloadedSize > 0) {
        requestBuilder.addHeader("Range", "bytes=$downloadedSize-")
      }

      val call = HttpClientFactory
        .forContext(context)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
        .newCall(requestBuilder.build())
      currentCall = call

      // A cancelAsync that arrives before this line finds no entry and has no effect.
      activeCalls[taskId] = call

      call.execute().use { response ->
        val contentType = response.header("Content-Type").orEmpty()
        val mitigated = response.header("cf-mitigated")
        // Challenge pages, redirects and blocked responses are handed back to the caller instead of being saved
        if (mitigated?.trim()?.equals("challenge", ignoreCase = true) == true ||
          response.code in 300..399 ||
          contentType.contains("html", ignoreCase = true) ||
          response.code in listOf(403, 429, 503)
        ) {
          return mapOf(
            "response" to mapOf(
              "status" to response.code,
              "headers" to response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
              "body" to response.peekBody(24_000).string(),
            ),
          )
        }

        // The server reports the requested range as past the end: the file is already complete
        if (response.code == 416 && downloadedSize > 0) {
          val range = response.header("Content-Range").orEmpty()
          if (range == "bytes */$downloadedSize") {
            target.complete()
            sendProgressEvent(taskId, downloadedSize, downloadedSize, target.localUri())
            return buildResult(target, downloadedSize, downloadedSize)
          }
        }

        if (!response.isSuccessful) {
          throw IOException("Download failed with HTTP ${response.code}")
        }

        // A resume counts only when the server answers 206; a 200 means the Range was ignored, so
        // downloadedSize drops to 0 and writing starts again from offset 0.
        val isResumed = downloadedSize > 0 && response.code == 206
        if (isResumed) {
          val range = response.header("Content-Range").orEmpty()
          // For a 1000-byte partial file, "bytes 1000-4999/5000" passes, while "bytes 0-4999/5000"
          // is rejected.
          if (!range.startsWith("bytes $downloadedSize-")) {
            throw IOException("Invalid download range")
          }
        } else {
          downloadedSize = 0
        }

        val contentLength = response.body?.contentLength() ?: -1L
        // Content-Length counts only the remaining bytes, so 4000 remaining plus 1000 existing
        // gives 5000; an unknown length (-1) reports 0.
        val totalSize = if (contentLength >= 0) contentLength + downloadedSize else 0L
        val stream = response.body?.byteStream() ?: throw IOException("Empty response body")
        var lastProgressAt = 0L
        var progress = downloadedSize

        stream.use {
          target.write(downloadedSize) { writeChunk ->
            var read: Int
            val buffer = ByteArray(8192)
            sendProgressEvent(taskId, progress, totalSize, target.localUri())

            while (stream.read(buffer).also { read = it } >= 0) {
              writeChunk(buffer, read)
              progress += read

              val now = System.currentTimeMillis()
              // Progress events are throttled to at most one per 300 ms; the final event after
              // complete always reports the end state.
              if (now - lastProgressAt >= 300) {
                lastProgressAt = now
                sendProgressEvent(taskId, progress, totalSize, target.localUri())
              }
            }
          }
        }

        target.complete()
        sendProgressEvent(taskId, progress, totalSize, target.localUri())
        return buildResult(target, progress, totalSize)
      }
    } catch (e: Exception) {
      Log.e("ElveniaPublicDownloads", "Download failed: taskId=$taskId url=$url title=$title", e)
      throw e
    } finally {
      if (currentCall != null) {
        // The two-argument remove only drops the entry while it still maps to this call, so an
        // entry already removed by cancelAsync or replaced by a newer call for the same task id is
        // left alone.
        activeCalls.remove(taskId, currentCall)
      }
    }
  }

  private fun sendProgressEvent(taskId: Long, downloadedSize: Long, totalSize: Long, localUri: String?) {
    sendEvent(
      "onDownloadProgress",
      bundleOf(
        "taskId" to taskId.toDouble(),
        "downloadedSize" to downloadedSize.toDouble(),
        "totalSize" to totalSize.toDouble(),
        "localUri" to localUri,
      ),
    )
  }

  private fun parseHeaders(headersJson: String): Map<String, String> {
    // A blank string means no extra headers; malformed JSON throws JSONException, which download
    // logs and rethrows.
    if (headersJson.isBlank()) return emptyMap()

    val json = JSONObject(headersJson)
    val headers = mutableMapOf<String, String>()
    val keys = json.keys()

    while (keys.hasNext()) {
      val key = keys.next()
      // optString turns non-string JSON values into their string form.
      headers[key] = json.optString(key)
    }

    return headers
  }

  private fun createTarget(title: String, localUri: String?): DownloadTarget {
    val fileName = DownloadFiles.sanitize(title)
    return DownloadTargetImpl(
      context,
      fileName,
      localUri?.takeIf { it.startsWith("content://") },
    )
  }

  /**
   * Sizes are sent as Double because JavaScript numbers are doubles.
   */
  private fun buildResult(target: DownloadTarget, downloadedSize: Long, totalSize: Long): Map<String, Any?> {
    return mapOf(
      "localUri" to target.localUri(),
      "displayPath" to target.displayPath(),
      "downloadedSize" to downloadedSize.toDouble(),
      "totalSize" to totalSize.toDouble(),
    )
  }
}
