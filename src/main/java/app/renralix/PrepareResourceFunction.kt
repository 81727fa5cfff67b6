/*
 * Checks the raw argument map, then passes the parsed values and a ProgressListener to the
 * module's installer and returns the installer's result map. Every failure surfaces as a
 * ResourceCodedException with a fixed code and message, so the caller never sees raw exception
 * text.
 */
package app.renralix

import java.util.concurrent.CancellationException

class PrepareResourceFunction(
  private val module: RenraLixModule
) {
  suspend fun call(rawArguments: Map<String, Any?>): Map<String, Any?> {
    val resourceId = BluetoothTransport.readLong(rawArguments["resourceId"]) ?: throw ResourceCodedException("INVALID_RESOURCE", "A valid resource id is required")
    val token = rawArguments["accessToken"] as? String
    if (token.isNullOrBlank()) {
      throw ResourceCodedException("AUTH_REQUIRED", "A valid access token is required")
    }
    // A fileId key that is present must parse to a positive long, so a value of 0 or null throws
    // INVALID_FILE. An absent key gives null.
    val requestedFileId = if (rawArguments.containsKey("fileId")) {
      BluetoothTransport.readLong(rawArguments["fileId"])?.takeIf { it > 0L }
        ?: throw ResourceCodedException("INVALID_FILE", "A valid resource file id is required")
    } else {
      null
    }
    val requestId = BluetoothTransport.readBoundedString(rawArguments["requestId"], 128, "request id")
    val userAgent = BluetoothTransport.readBoundedString(rawArguments["userAgent"], 1024, "user agent")
    val cookie = BluetoothTransport.readBoundedString(rawArguments["cookie"], 16384, "cookie")
    return try {
      module.installer.prepare(
        resourceId,
        token,
        requestedFileId,
        requestId,
        userAgent,
        cookie,
        ProgressListener(module)
      )
    } catch (error: ResourceException) {
      throw ResourceCodedException(error.code, error.safeMessage)
    } catch (_: CancellationException) {
      throw ResourceCodedException("INSTALL_CANCELLED", "Resource preparation was cancelled")
    } catch (_: Throwable) {
      throw ResourceCodedException("PAID_RESOURCE_FAILED", "Unable to prepare the paid resource")
    }
  }

}
