/*
 * Forwards the calsaRenEnabled boolean prop from the module's view definition straight to the
 * view's setter.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object CalsaRenEnabledSetter : Function2<BandbbsSmoothCornersView, Boolean, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Boolean) {
    view.setCalsaRenEnabled(value)
  }
}
