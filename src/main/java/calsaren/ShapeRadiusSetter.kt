/*
 * Receives the borderRadius prop and forwards it unchanged to the view's setShapeRadius.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object ShapeRadiusSetter : Function2<BandbbsSmoothCornersView, Float, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Float) {
    view.setShapeRadius(value)
  }
}
