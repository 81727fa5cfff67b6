/*
 * Registers a module named ElveniaCalsaRen that exposes BandbbsSmoothCornersView with eight props.
 * Each prop goes through a singleton setter object, which passes the incoming value on to the
 * view.
 */
package calsaren

import expo.modules.bandbbssmoothcorners.BandbbsSmoothCornersView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CalsaRenModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ElveniaCalsaRen")

    View(BandbbsSmoothCornersView::class) {
      Prop("clipContent", ClipContentSetter)
      Prop("shapeColor", ShapeColorSetter)
      Prop("shapeBorderColor", ShapeBorderColorSetter)
      Prop("shapeBorderWidth", ShapeBorderWidthSetter)
      // The prop name borderRadius is routed to ShapeRadiusSetter and setShapeRadius, so the prop
      // name and setter name differ here.
      Prop("borderRadius", ShapeRadiusSetter)
      Prop("cornerSmoothing", CornerSmoothingSetter)
      Prop("shape", ShapeSetter)
      Prop("calsaRenEnabled", CalsaRenEnabledSetter)
    }
  }
}
