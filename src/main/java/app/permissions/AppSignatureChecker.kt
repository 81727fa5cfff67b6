/*
 * Works out how the app was signed by hashing each APK signing certificate with SHA-256 and
 * comparing the uppercase hex digests against a fixed set and a single release digest. Both public
 * checks first require the expected package name and at least one signer.
 */
package app.permissions

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object AppSignatureChecker {
    private val trustedSigningDigests = setOf(
        "8E55BADC97A2CB66B090D0242E5DA9A9C9FF5B9C6F62059D4D52C4E0D1A97769",
        "0393FA31589E0FBD72D1152B4D6EB99A69B36DBA4C9DEC76C80B2522CE393B13",
        "3D45B26D9B0FFFE057C5E84E1BD1E45674710E4DFCEE31C07CCC5C01939C3816"
    )

    private const val APK_RELEASE_SIGNING_DIGEST =
        "03BC4BBC1E9B3B2BFAD4E8712CCBC964546A2648EC6992D697875270D2B1A737"

    /**
     * Formats one byte as two uppercase hex digits, so a SHA-256 digest becomes 64 characters in
     * the same form as the constants.
     */
    private fun Byte.toHexString() = "%02X".format(this)

    private fun getSigningDigests(context: Context): List<String> {
        @Suppress("DEPRECATION")
        val signers = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
        ).signingInfo?.apkContentsSigners ?: return emptyList()

        return signers.map {
            MessageDigest.getInstance("SHA-256")
                .digest(it.toByteArray())
                .joinToString("") { b -> b.toHexString() }
        }
    }

    fun getDistributionChannel(context: Context): String {
        if (context.packageName != "com.elvenia.mobileapp") return "unknown"

        val digests = getSigningDigests(context)
        return when {
            digests.isEmpty() -> "unknown"
            digests.all { it in trustedSigningDigests } -> "googlePlay"
            // A signer list that mixes set digests with the release digest falls through to
            // unknown here, although isTrustedInstall accepts it.
            digests.all { it == APK_RELEASE_SIGNING_DIGEST } -> "androidApk"
            else -> "unknown"
        }
    }

    fun isTrustedInstall(context: Context): Boolean {
        if (context.packageName != "com.elvenia.mobileapp") return false
        val digests = getSigningDigests(context)
        return digests.isNotEmpty() && digests.all { digest ->
            digest == APK_RELEASE_SIGNING_DIGEST || digest in trustedSigningDigests
        }
    }
}
