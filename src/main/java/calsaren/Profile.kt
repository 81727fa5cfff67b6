/*
 * Turns four corner parameters into one unit-radius cubic Bézier that runs from a straight edge on
 * y = 0 into a corner circle centred at (0, 1), and blends two parameter sets. SmoothCornerPath
 * interpolates profiles, calls toBezier and scales the result by the corner radius.
 */
package calsaren

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal data class Profile(
  val extendedFraction: Double,
  val arcFraction: Double,
  val bezierCurvatureScale: Double,
  val arcCurvatureScale: Double,
) {
  fun toBezier(): CubicBezier {
    // This is half of the quarter turn that the arc leaves uncovered: arcFraction 0 gives π/4 and
    // arcFraction 1 gives 0.
    val endAngle = 0.5 * (Math.PI / 2 - arcFraction * (Math.PI / 2))
    val sinOfAngle = sin(endAngle)
    val cosOfAngle = cos(endAngle)
    // With unit scales both control points stay on y = 0; for arcFraction 0, halfAngleTan ≈ 0.414,
    // control1.x ≈ 0.050 and end ≈ (0.707, 0.293).
    if (bezierCurvatureScale == 1.0 && arcCurvatureScale == 1.0) {
      val onePlusCos = cosOfAngle + 1
      val halfAngleTan = sinOfAngle / onePlusCos
      return CubicBezier(
        start = Point(-extendedFraction, 0.0),
        control1 = Point((1 - 1.5 / onePlusCos) * halfAngleTan, 0.0),
        control2 = Point(halfAngleTan, 0.0),
        end = Point(sinOfAngle, 1 - cosOfAngle),
      )
    }

    val invArcScale = 1 / arcCurvatureScale
    // The end point lies on a circle of radius invArcScale whose centre is shifted along the 45°
    // diagonal, the same shift that addOffsetArc applies.
    val shiftedEndPoint = Point(0.0, 1.0)
      .plus(Point(1 / sqrt(2.0), -1 / sqrt(2.0)).scale(1 - invArcScale))
      .plus(Point(sinOfAngle, -cosOfAngle).scale(invArcScale))

    return buildCurve(
      startPoint = Point(-extendedFraction, 0.0),
      endPoint = shiftedEndPoint,
      tangent = Point(cosOfAngle, sinOfAngle),
      bezierCurvatureScale = bezierCurvatureScale,
    )
  }

  private fun buildCurve(startPoint: Point, endPoint: Point, tangent: Point, bezierCurvatureScale: Double): CubicBezier {
    val deltaEndX = endPoint.x - startPoint.x
    val deltaEndY = endPoint.y - startPoint.y
    val negDeltaEndY = -deltaEndY
    // Unless clamped, control2 sits where the end tangent meets the start's horizontal line, and
    // control1 backs off from there by a term that grows with bezierCurvatureScale; tangent.y must
    // be non-zero.
    val roughX1 = -(deltaEndY * tangent.x - deltaEndX * tangent.y) / tangent.y - bezierCurvatureScale * 1.5 * negDeltaEndY * negDeltaEndY / (tangent.y * tangent.y * tangent.y)
    val roughX2 = -negDeltaEndY / tangent.y

    return CubicBezier(
      start = startPoint,
      control1 = startPoint.plus(Point(roughX1.coerceAtLeast(0.0), 0.0)),
      control2 = endPoint.minus(Point(
        (tangent.x * roughX2).coerceAtLeast(0.0),
        (roughX2 * tangent.y).coerceAtLeast(0.0),
      )),
      end = endPoint,
    )
  }

  /**
   * Blends every field linearly: progress 0 returns this profile, 1 returns other, and other
   * values extrapolate.
   */
  fun interpolate(other: Profile, progress: Double): Profile = Profile(
    extendedFraction = extendedFraction + (other.extendedFraction - extendedFraction) * progress,
    arcFraction = arcFraction + (other.arcFraction - arcFraction) * progress,
    bezierCurvatureScale = bezierCurvatureScale + (other.bezierCurvatureScale - bezierCurvatureScale) * progress,
    arcCurvatureScale = arcCurvatureScale + (other.arcCurvatureScale - arcCurvatureScale) * progress,
  )
}
