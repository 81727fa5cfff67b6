/*
 * Exposes RenriTix to JavaScript as the Expo module ElveniaRenriTix, with async functions that
 * read and set the DoH switch, drop the cached resolver, and clear WebView data, each using the
 * application context.
 */
package app.renritix

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class RenriTixModule : Module() {
    /**
     * Fails the call when no React context is attached.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext).applicationContext

    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("ElveniaRenriTix")
        AsyncFunction("isEnabledAsync") { RenriTix.isEnabled(context) }
        AsyncFunction("setEnabledAsync") { enabled: Boolean ->
            RenriTix.setEnabled(context, enabled)
        }
        AsyncFunction("clearDnsCacheAsync") { RenriTix.reset() }
        AsyncFunction("clearWebViewCacheAsync") { RenriTix.clearWebViewCache(context) }
    }
}
