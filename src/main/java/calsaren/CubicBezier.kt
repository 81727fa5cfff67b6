package calsaren

internal data class CubicBezier(
  val p0: Point,
  val p1: Point,
  val p2: Point,
  val p3: Point
) {
  /**
   * Multiplies all four points by the same factor, so 2.0 doubles every coordinate.
   */
  fun scale(scale: Double): CubicBezier {
    return CubicBezier(
      p0.scale(scale),
      p1.scale(scale),
      p2.scale(scale),
      p3.scale(scale)
    )
  }
}
