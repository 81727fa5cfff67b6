/*
 * Forwards the border color prop to the view; a null value is replaced by 0 before the call.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object ShapeBorderColorSetter : Function2<BandbbsSmoothCornersView, Int?, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Int?) {
    view.setShapeBorderColor(value ?: 0)
  }
}
