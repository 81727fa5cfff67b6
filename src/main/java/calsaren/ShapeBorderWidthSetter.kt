/*
 * Passes the shapeBorderWidth float to the view unchanged; no unit conversion or validation
 * happens here.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object ShapeBorderWidthSetter : Function2<BandbbsSmoothCornersView, Float, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Float) {
    view.setShapeBorderWidth(value)
  }
}
