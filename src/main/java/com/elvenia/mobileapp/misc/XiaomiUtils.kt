/*
 * Detects Xiaomi system variants through reflection on framework fields and system properties,
 * computing each flag once on first access. A property lookup that fails yields an empty string,
 * which the checks treat as absent.
 */
package com.elvenia.mobileapp.misc

import android.os.Build
import android.text.TextUtils
import android.util.Log

object XiaomiUtils {

    private const val TAG = "XiaomiUtils"

    /**
     * Reads a hidden system property reflectively; any exception, including a non-String result,
     * becomes an empty string before trimming.
     */
    private fun systemProperty(key: String): String {
        return try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getDeclaredMethod("get", String::class.java)
            get.invoke(null, key) as String
        } catch (ignore: Exception) {
            ""
        }.trim()
    }

    val isMiui: Boolean by lazy {
        try {
            val clazz = Class.forName("miui.os.Build")
            val field = clazz.getDeclaredField("IS_MIUI")
            field.get(null) as Boolean
        } catch (ex: Exception) {
            // Without the framework flag, a non-empty UI version name property marks MIUI.
            !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"))
        }
    }

    val isMiPad: Boolean by lazy {
        try {
            val clazz = Class.forName("miui.os.Build")
            val field = clazz.getDeclaredField("IS_TABLET")
            field.get(null) as Boolean
        } catch (ex: Exception) {
            // Fallback if the miui framework class is missing:
            // a Xiaomi/Redmi device with a large screen counts as a tablet.
            (Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                    Build.MANUFACTURER.equals("Redmi", ignoreCase = true)) && isScreenLarge()
        }
    }

    private fun isScreenLarge(): Boolean {
        // Placeholder: always reports a non-large screen.
        Log.d(TAG, "Fallback check for tablet. Actually you might need a real check.")
        return false
    }

    val isHyperOS: Boolean by lazy {
        val hyperOsVersion = systemProperty("ro.mi.os.version.incremental")
        // Also requires MIUI, so a HyperOS property alone does not count.
        isMiui && hyperOsVersion.isNotEmpty()
    }

    val miuiVersionCode: Int by lazy {
        // -1 means not MIUI or an unparsable version code.
        if (!isMiui) -1
        else systemProperty("ro.miui.ui.version.code").toIntOrNull() ?: -1
    }

}
