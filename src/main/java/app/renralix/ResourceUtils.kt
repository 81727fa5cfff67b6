/*
 * Shared helpers for resource transfers: hex-encoding bytes, classifying network exceptions,
 * reading a response body under a size cap with cancellation checks, turning a Retry-After header
 * into milliseconds, and reducing a path to a restricted file name.
 */
package app.renralix

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object ResourceUtils {

    internal fun bytesToHex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        // Masking with 0xff keeps negative bytes positive, so -1 becomes ff rather than ffffffff.
        for (byte in bytes) append("%02x".format(Locale.ROOT, byte.toInt() and 0xff))
    }

    internal fun isConnectionError(error: Throwable): Boolean = when (error) {
        is SocketTimeoutException,
        is ConnectException,
        is UnknownHostException,
        is NoRouteToHostException,
        is SocketException -> true

        else -> false
    }

    internal suspend fun readBodyLimited(stream: InputStream, limitBytes: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            // Checked before each read so a cancelled coroutine stops between chunks with
            // CancellationException; a read already blocked is not interrupted.
            coroutineContext.ensureActive()
            val read = stream.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            total += read.toLong()
            // A body of exactly limitBytes bytes passes; one more byte throws before that chunk is
            // written.
            if (total > limitBytes) {
                throw ResourceException("RESPONSE_TOO_LARGE", "The resource server response is too large")
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /** 将 Retry-After 头中的秒数换算为毫秒，无法解析或为负时返回 null。 */
    internal fun parseRetryAfterMillis(connection: HttpURLConnection): Long? {
        val retryAfter = connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: return null
        if (retryAfter < 0L) return null
        // Saturates instead of overflowing: 120 gives 120000, while a huge value yields
        // Long.MAX_VALUE.
        return retryAfter.saturatedMultiply(1000L)
    }

    /** 取路径最后一段，仅保留字母、数字和 . - _，用作本地文件名。 */
    internal fun sanitizeName(value: String): String {
        val sanitized = value
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .map { ch ->
                if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch in setOf('.', '-', '_')) ch else '_'
            }
            .joinToString("")
            .trim('.')
            .take(120)
        // Trimming dots means inputs like "..." or "/" end up empty and fall back to the default
        // name.
        if (sanitized.isEmpty() || sanitized == "." || sanitized == "..") return "resource.bin"
        return sanitized
    }

    private fun Long.saturatedMultiply(factor: Long): Long =
        if (factor != 0L && this > Long.MAX_VALUE / factor) Long.MAX_VALUE else this * factor
}
