/*
 * Registers a web view under the name ElveniaScaledWebView. Before the view is built, it patches
 * the context's resources with the stored scale. It then sets the new web view's zoom from the
 * resulting density.
 */
package expo.modules.bandbbsappscale

import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

internal class ElveniaWebViewManager : RNCWebViewManager() {
    override fun getName(): String = NAME

    override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper {
        AppScaleManager.applyStoredScale(context)

        return super.createViewInstance(context).also {
            AppScaleManager.applyWebViewZoom(it.webView)
        }
    }

    private companion object {
        const val NAME = "ElveniaScaledWebView"
    }
}
