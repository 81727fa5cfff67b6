/*
 * Routes the DNS lookups of React Native's OkHttp clients either to the system resolver or to
 * DNS-over-HTTPS, depending on a stored boolean preference. prewarm installs a client factory
 * whose clients use SwitchingDns, and each lookup checks the preference and the host before going
 * through a lazily built, cached FallbackDnsResolver. That resolver tries a primary DoH endpoint
 * first. After a primary failure it sends every lookup to a second endpoint for five minutes.
 * setEnabled and reset discard the cached resolver and the fallback window, so the next DoH lookup
 * rebuilds them.
 */
package app.renritix

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.facebook.react.modules.network.OkHttpClientProvider
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object RenriTix {
    private const val PREFERENCES_NAME = "ElveniaRenriTix"
    private const val KEY_ENABLED = "switch2"
    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    private const val FALLBACK_WINDOW_MS = 5 * 60 * 1000L

    /**
     * Built on the first DoH lookup by resolverOf and cleared by reset; it is read there without a
     * lock, hence volatile.
     */
    @Volatile private var cachedResolver: Dns? = null

    // The primary resolver is skipped until this time after it has failed.
    @Volatile private var fallbackUntil = 0L

    private class SwitchingDns(context: Context) : Dns {
        private val appContext = context.applicationContext

        override fun lookup(hostname: String): List<InetAddress> {
            // The preference is read on every lookup, so a toggle affects the next lookup without
            // rebuilding any HTTP client.
            return if (!isEnabled(appContext) || isLocalHost(hostname)) {
                Dns.SYSTEM.lookup(hostname)
            } else {
                Log.d("ExampleRenriTix", "DoH lookup: $hostname")
                val result = resolverOf(RenriTix).lookup(hostname)
                Log.d("ExampleRenriTix", "DoH resolved: $hostname -> ${result.size} addresses")
                result
            }
        }
    }

    private class FallbackDnsResolver(
        private val primary: DnsOverHttps,
        private val fallback: DnsOverHttps,
    ) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // After reset this is 0, so the primary is tried; a primary failure at time t skips it
            // until t + 300000 ms.
            if (System.currentTimeMillis() >= fallbackUntil) {
                try {
                    return primary.lookup(hostname)
                } catch (error: Exception) {
                    fallbackUntil = System.currentTimeMillis() + FALLBACK_WINDOW_MS
                    Log.w("ExampleRenriTix", "AliDNS unavailable, using encrypted fallback: $error")
                }
            }
            // Reached both inside the skip window and right after the primary threw; an exception
            // from the fallback reaches the caller.
            return fallback.lookup(hostname)
        }
    }

    // Hosts that are always resolved by the system resolver.
    private fun isLocalHost(hostname: String): Boolean =
        hostname.equals("localhost", ignoreCase = true) ||
            hostname.endsWith(".localhost", ignoreCase = true) ||
            hostname.endsWith(".local", ignoreCase = true) ||
            hostname.contains(':') ||
            hostRules().matches(hostname)

    // Makes React Native's networking build its clients with SwitchingDns.
    fun prewarm(context: Context) {
        val appContext = context.applicationContext
        OkHttpClientProvider.setOkHttpClientFactory { buildHttpClient(appContext) }
    }

    private fun buildHttpClient(context: Context): OkHttpClient =
        OkHttpClientProvider.createClientBuilder(context).dns(SwitchingDns(context)).build()

    private fun resolverOf(renriTix: RenriTix): Dns {
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // inside the lock stops two racing threads from each building a resolver.
        renriTix.cachedResolver?.let { return it }
        return synchronized(renriTix) {
            renriTix.cachedResolver ?: buildFallbackResolver().also { renriTix.cachedResolver = it }
        }
    }

    private fun buildFallbackResolver(): Dns {
        val ali = buildDohResolver(
            "https://dns.alidns.com/dns-query",
            "223.5.5.5",
            "223.6.6.6",
        )
        val cloudflare = buildDohResolver(
            "https://cloudflare-dns.com/dns-query",
            "1.1.1.1",
            "1.0.0.1",
        )
        return FallbackDnsResolver(ali, cloudflare)
    }

    private fun buildDohResolver(url: String, vararg bootstrapHosts: String): DnsOverHttps {
        // A plain client with 3-second timeouts carries the DoH requests themselves; the bootstrap
        // addresses let it reach the endpoint without first resolving its hostname.
        val bootstrapClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()

        return DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(url.toHttpUrl())
            .bootstrapDnsHosts(*bootstrapHosts.map { InetAddress.getByName(it) }.toTypedArray())
            .includeIPv6(true)
            .build()
    }

    fun isEnabled(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
        // Dropping the cached resolver and window means the first DoH lookup after a toggle starts
        // again from the primary.
        reset()
    }

    fun reset() {
        synchronized(this) {
            cachedResolver = null
            fallbackUntil = 0L
        }
    }

    fun clearWebViewCache(context: Context) {
        // WebView must be created and used on the main thread, so the work is posted there; the
        // throwaway view is destroyed only in the callback after client certificate preferences
        // are cleared.
        Handler(Looper.getMainLooper()).post {
            val webView = WebView(context.applicationContext)
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            WebView.clearClientCertPreferences { webView.destroy() }
        }
    }
}
