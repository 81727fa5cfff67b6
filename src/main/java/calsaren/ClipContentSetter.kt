/*
 * Passes the clipContent boolean prop straight to the view's setClipContent, with no conversion in
 * between.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView

internal object ClipContentSetter : Function2<BandbbsSmoothCornersView, Boolean, Unit> {
  override fun invoke(view: BandbbsSmoothCornersView, value: Boolean) {
    view.setClipContent(value)
  }
}
