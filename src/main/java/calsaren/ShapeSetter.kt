/*
 * Forwards the non-null shape string prop to the view unchanged; the string is not checked here.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object ShapeSetter : Function2<BandbbsSmoothCornersView, String, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, shape: String) {
    view.setShape(shape)
  }
}
