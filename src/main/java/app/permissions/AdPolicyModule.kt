/*
 * Exposes a native module to JavaScript with version constants, the install's distribution
 * channel, an identity check and a permissions lookup. The lookup runs the identity check first.
 * It then forwards a bearer Authorization header and selected headers to a fixed HTTPS endpoint,
 * caps the response at 1 MiB and reduces the JSON to two booleans. Each lookup opens its own
 * connection and disconnects it in finally.
 */
package app.permissions

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class AdPolicyModule : Module() {
  private fun verifyAppIdentity(): Boolean {
    val context = appContext.reactContext ?: return false
    return AppSignatureChecker.isTrustedInstall(context)
  }

  override fun definition() = ModuleDefinition {
    Name("ElveniaAdPolicy")

    Constants {
      // Without a React context the constants map is empty instead of the lookup failing.
      val ctx = appContext.reactContext ?: return@Constants emptyMap()
      val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      mapOf(
        "versionCode" to packageInfo.longVersionCode.toString(),
        "versionName" to (packageInfo.versionName ?: ""),
      )
    }

    AsyncFunction("getUpdateChannel") {
      // With no React context the channel falls back to unknown.
      appContext.reactContext?.let(AppSignatureChecker::getDistributionChannel) ?: "unknown"
    }

    AsyncFunction("verifyIdentity") {
      verifyAppIdentity()
    }

    AsyncFunction("resolveAppPermissions") { headers: Map<String, String> ->
      check(verifyAppIdentity()) { "App identity verification failed" }
      val authorization = headers["Authorization"] ?: error("OAuth is required")
      // Rejecting CR or LF keeps the token from splitting into extra header lines, and require
      // throws before any connection is opened.
      require(authorization.startsWith("Bearer ") && !authorization.contains('\n') && !authorization.contains('\r'))
      val connection = (URL("https://www.forum.example/api/app-permissions/").openConnection() as HttpsURLConnection)
      try {
        connection.apply {
          // Redirects are not followed, so any non-200 status, including a 3xx, fails the check
          // below.
          instanceFollowRedirects = false
          connectTimeout = 15_000
          readTimeout = 15_000
          useCaches = false
          setRequestProperty("Accept", "application/json")
          setRequestProperty("Cache-Control", "no-cache, no-store")
          // Header values containing line breaks are skipped.
          listOf("Authorization", "Cookie", "User-Agent").forEach { name ->
            headers[name]
              ?.takeIf { !it.contains('\n') && !it.contains('\r') }
              ?.let { setRequestProperty(name, it) }
          }
        }

        check(connection.responseCode == HttpsURLConnection.HTTP_OK) {
          "Unable to verify OAuth app permissions"
        }

        val body = connection.inputStream.use { input ->
          val output = java.io.ByteArrayOutputStream()
          val buffer = ByteArray(8192)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The size is checked before writing, so the buffer never exceeds 1,048,576 bytes; for
            // example, 1,048,000 bytes already buffered plus an 8,192-byte read exceeds it and
            // throws.
            if (output.size() + read > 1_048_576) {
              throw IllegalArgumentException("Invalid app permissions response")
            }
            output.write(buffer, 0, read)
          }
          output.toByteArray()
        }
        require(body.size <= 1_048_576) { "Invalid app permissions response" }

        val permissions = JSONObject(body.toString(Charsets.UTF_8))
        mapOf(
            "canHideAds" to (permissions.opt("can_hide_ads") == true),
            "canUseAccountUpgrades" to (permissions.opt("can_use_account_upgrades") == true),
        )
      } finally {
        connection.disconnect()
      }
    }
  }
}
