/*
 * Holds one cubic Bézier segment as four points; scale builds a new curve with every point scaled
 * by the same factor.
 */
package calsaren

internal data class CubicBezier(
  val start: Point,
  val control1: Point,
  val control2: Point,
  val end: Point
) {
  fun scale(factor: Double): CubicBezier {
    return CubicBezier(
      start.scale(factor),
      control1.scale(factor),
      control2.scale(factor),
      end.scale(factor)
    )
  }
}
