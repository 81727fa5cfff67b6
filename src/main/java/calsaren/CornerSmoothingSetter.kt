/*
 * Passes the cornerSmoothing float prop to the view unchanged; no clamping or range check happens
 * here.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object CornerSmoothingSetter : Function2<BandbbsSmoothCornersView, Float, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Float) {
    view.setCornerSmoothing(value)
  }
}
