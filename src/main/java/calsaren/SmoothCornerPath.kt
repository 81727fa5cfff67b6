/*
 * Turns a size, corner radius, smoothness and ShapeType into an android.graphics.Path. createPath
 * clamps the inputs, blends circleProfile toward smoothProfile and roundProfile, and picks a plain
 * rectangle, buildRoundedRect or buildCapsulePath. Those builders make unit-radius Béziers from
 * blended Profiles, mirror and rotate them onto each edge, and join them with arcs through
 * addOffsetArc or addArc. Each outline is traced clockwise on screen.
 */
package calsaren

import android.graphics.Path
import android.graphics.RectF
import expo.modules.bandbbssmoothcorners.ShapeType
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Builds the outline of a rectangle or capsule with smoothed (continuous-curvature) corners.
object SmoothCornerPath {

  /**
   * These are fixed parameter sets that createPath only blends toward from circleProfile.
   * circleProfile's zero extension and arcFraction 1 give plain circular corners at smoothness 0.
   */
  private val smoothProfile = Profile(0.5286651, 0.5555555555555556, 1.0732051, 1.0732051)
  private val roundProfile = Profile(0.396498825, 0.0, 1.0, 1.0)
  private val circleProfile = Profile(0.0, 1.0, 1.0, 1.0)

  /**
   * Each corner is drawn as an incoming Bézier, an offset arc and a reversed outgoing Bézier, with
   * straight edges between corners. startBezier serves the left and right edges, whose room
   * depends on height; endBezier serves the top and bottom edges, whose room depends on width. The
   * radius must be positive and at most half the shorter side, which createPath ensures.
   */
  private fun buildRoundedRect(
    width: Double,
    height: Double,
    radius: Double,
    smooth: Profile,
    round: Profile,
  ): Path {
    // Example at smoothness 1 for 200 × 100 with radius 40: (50/40 − 1)/0.5287 ≈ 0.473, while
    // width gives 2.84, clamped to 1. So cornerExtendedFraction ≈ 0.459, startExtendedFraction ≈
    // 0.217 and endExtendedFraction ≈ 0.459. The left curves then reach 8.7 units past each
    // corner, inside the 10 units of straight edge.
    val horizontalExtendedFraction = computeProfileFraction(height / 2, radius, smooth.extendedFraction)
    val verticalExtendedFraction = computeProfileFraction(width / 2, radius, smooth.extendedFraction)
    val interpFactor = minOf(horizontalExtendedFraction, verticalExtendedFraction)
    // The tighter side decides how far the values shared by all corners move from round toward
    // smooth; each side then scales the extension by its own fraction.
    val cornerExtendedFraction = lerp(round.extendedFraction, smooth.extendedFraction, interpFactor)
    val startExtendedFraction = cornerExtendedFraction * horizontalExtendedFraction
    val endExtendedFraction = cornerExtendedFraction * verticalExtendedFraction
    val startBezierCurvatureScale = lerp(round.bezierCurvatureScale, smooth.bezierCurvatureScale, horizontalExtendedFraction)
    // These negative offsets along the edge mark where each transition curve begins before the
    // corner circle's tangent point; the straight runs lie between them.
    val startSegmentEnd = -radius * startExtendedFraction
    val endBezierCurvatureScale = lerp(round.bezierCurvatureScale, smooth.bezierCurvatureScale, verticalExtendedFraction)
    val endSegmentEnd = -radius * endExtendedFraction
    val arcFractionForCorner = lerp(round.arcFraction, smooth.arcFraction, interpFactor)
    val arcCurvatureScaleForCorner = lerp(1.0, smooth.arcCurvatureScale, interpFactor)
    // Unit-size corner curves; coordinates are multiplied by the radius where used.
    val startBezier = Profile(
      startExtendedFraction, arcFractionForCorner, startBezierCurvatureScale, arcCurvatureScaleForCorner,
    ).toBezier()
    val endBezier = Profile(
      endExtendedFraction, arcFractionForCorner, endBezierCurvatureScale, arcCurvatureScaleForCorner,
    ).toBezier()
    // arcGap equals toBezier's endAngle, so each arc starts where its incoming curve ends; arcGap
    // + arcAngle/2 is always π/4, which centres every arc on its corner's diagonal.
    val arcGap = (1 - arcFractionForCorner) * (Math.PI / 4)
    val arcAngle = arcFractionForCorner * (Math.PI / 2)
    // Passed as addOffsetArc's scale, this gives an arc of radius
    // radius/arcCurvatureScaleForCorner, shifted to match toBezier's end point.
    val invArcScale = 1.0 / arcCurvatureScaleForCorner
    val leftX = radius
    val rightX = width - radius
    val topY = radius
    val bottomY = height - radius

    val path = Path()
    // start on the left edge, then go clockwise
    path.moveTo(0f, (topY - startSegmentEnd).toFloat())
    // Profile x runs along the edge and profile y points inward; here x maps upward from topY and
    // y maps to screen x, so the curve climbs the left edge into the top-left arc.
    path.cubicTo(
      (startBezier.control1.y * radius + 0.0).toFloat(), (topY - startBezier.control1.x * radius).toFloat(),
      (startBezier.control2.y * radius + 0.0).toFloat(), (topY - startBezier.control2.x * radius).toFloat(),
      (startBezier.end.y * radius + 0.0).toFloat(), (topY - startBezier.end.x * radius).toFloat(),
    )
    addOffsetArc(path, Point(leftX, topY), radius, invArcScale, angle = arcGap + Math.PI, sweep = arcAngle) // topLeftArc
    // The curve is traversed backward (control2, control1, start) to leave the corner, landing
    // where the top edge's straight run begins.
    path.cubicTo(
      (leftX - endBezier.control2.x * radius).toFloat(), (endBezier.control2.y * radius + 0.0).toFloat(),
      (leftX - endBezier.control1.x * radius).toFloat(), (endBezier.control1.y * radius + 0.0).toFloat(),
      (leftX - max(endBezier.start.x * radius, endSegmentEnd)).toFloat(), (endBezier.start.y * radius + 0.0).toFloat(),
    )
    path.lineTo((rightX + endSegmentEnd).toFloat(), 0f)
    path.cubicTo(
      (endBezier.control1.x * radius + rightX).toFloat(), (endBezier.control1.y * radius + 0.0).toFloat(),
      (endBezier.control2.x * radius + rightX).toFloat(), (endBezier.control2.y * radius + 0.0).toFloat(),
      (rightX + endBezier.end.x * radius).toFloat(), (endBezier.end.y * radius + 0.0).toFloat(),
    )
    addOffsetArc(path, Point(rightX, topY), radius, invArcScale, angle = arcGap - Math.PI / 2, sweep = arcAngle) // topRightArc
    path.cubicTo(
      (width - startBezier.control2.y * radius).toFloat(), (topY - startBezier.control2.x * radius).toFloat(),
      (width - startBezier.control1.y * radius).toFloat(), (topY - startBezier.control1.x * radius).toFloat(),
      (width - startBezier.start.y * radius).toFloat(), (topY - max(startBezier.start.x * radius, startSegmentEnd)).toFloat(),
    )
    path.lineTo(width.toFloat(), (bottomY + startSegmentEnd).toFloat())
    path.cubicTo(
      (width - startBezier.control1.y * radius).toFloat(), (bottomY + startBezier.control1.x * radius).toFloat(),
      (width - startBezier.control2.y * radius).toFloat(), (bottomY + startBezier.control2.x * radius).toFloat(),
      (width - startBezier.end.y * radius).toFloat(), (startBezier.end.x * radius + bottomY).toFloat(),
    )
    addOffsetArc(path, Point(rightX, bottomY), radius, invArcScale, angle = arcGap, sweep = arcAngle) // bottomRightArc
    path.cubicTo(
      (endBezier.control2.x * radius + rightX).toFloat(), (height - endBezier.control2.y * radius).toFloat(),
      (rightX + endBezier.control1.x * radius).toFloat(), (height - endBezier.control1.y * radius).toFloat(),
      (rightX + max(endBezier.start.x * radius, endSegmentEnd)).toFloat(), (height - endBezier.start.y * radius).toFloat(),
    )
    path.lineTo((leftX - endSegmentEnd).toFloat(), height.toFloat())
    path.cubicTo(
      (leftX - endBezier.control1.x * radius).toFloat(), (height - endBezier.control1.y * radius).toFloat(),
      (leftX - endBezier.control2.x * radius).toFloat(), (height - endBezier.control2.y * radius).toFloat(),
      (leftX - endBezier.end.x * radius).toFloat(), (height - endBezier.end.y * radius).toFloat(),
    )
    addOffsetArc(path, Point(leftX, bottomY), radius, invArcScale, angle = arcGap + Math.PI / 2, sweep = arcAngle) // bottomLeftArc
    path.cubicTo(
      (startBezier.control2.y * radius + 0.0).toFloat(), (bottomY + startBezier.control2.x * radius).toFloat(),
      (startBezier.control1.y * radius + 0.0).toFloat(), (bottomY + startBezier.control1.x * radius).toFloat(),
      (startBezier.start.y * radius + 0.0).toFloat(), (bottomY + max(startBezier.start.x * radius, startSegmentEnd)).toFloat(),
    )
    path.close()
    return path
  }

  /**
   * Dispatches on orientation; equal sides give a clockwise circle of radius width/2.
   */
  private fun buildCapsulePath(width: Double, height: Double, smooth: Profile, round: Profile): Path {
    if (width > height) return buildHorizontalPath(width, height, smooth, round)
    if (width < height) return buildVerticalPath(width, height, smooth, round)

    return Path().apply {
      val r = width * 0.5
      addCircle(r.toFloat(), r.toFloat(), r.toFloat(), Path.Direction.CW)
    }
  }

  /**
   * A capsule wider than tall gets one arc over each end, with round-profile curves joining the
   * arcs to the top and bottom edges. Drawing starts on the lower half of the left end and goes
   * clockwise.
   */
  private fun buildHorizontalPath(width: Double, height: Double, smooth: Profile, round: Profile): Path {
    val radius = height * 0.5
    val centerX = radius
    val centerY = radius
    val rightAnchor = width - radius
    // Only round.extendedFraction sets the extension here; for example, width 100 and height 40
    // give (50/20 − 1)/0.3965 ≈ 3.8, clamped to 1.
    val profileFraction = computeProfileFraction(width * 0.5, radius, round.extendedFraction)
    val extendedFraction = round.extendedFraction * profileFraction
    val bezierCurvatureScale = lerp(round.bezierCurvatureScale, smooth.bezierCurvatureScale, profileFraction)
    val arcFraction = round.arcFraction
    val arcCurvatureScale = 1.0
    // The curve coordinates below are used without any further multiplication by radius.
    val curve = Profile(
      extendedFraction = extendedFraction,
      arcFraction = arcFraction,
      bezierCurvatureScale = bezierCurvatureScale,
      arcCurvatureScale = arcCurvatureScale,
    ).toBezier().scale(radius)

    val arcSpan = arcFraction * (Math.PI / 2)
    val gap = (Math.PI / 2 - arcSpan) / 2
    // The arc sweeps 2 × sweep = arcSpan + π/2, starting gap past straight down. For example,
    // arcFraction 0 gives gap π/4 and a 90° arc, while arcFraction 1 gives a 180° half circle with
    // degenerate curves.
    val sweep = arcSpan + gap
    val yOffset = 0.0
    val segmentEnd = extendedFraction * -radius

    // This point at angle π/2 + gap equals the final curve's end, so close() adds no visible
    // segment.
    val leftStartX = radius + radius * cos(Math.PI / 2 + gap)
    val leftStartY = radius + radius * sin(Math.PI / 2 + gap)

    val path = Path()
    path.moveTo(leftStartX.toFloat(), leftStartY.toFloat())
    addArc(
      path = path,
      center = Point(centerX, centerY),
      radius = radius,
      startAngle = Math.PI / 2 + gap,
      sweep = sweep * 2,
    )
    path.cubicTo(
      (centerX - curve.control2.x).toFloat(), (yOffset + curve.control2.y).toFloat(),
      (centerX - curve.control1.x).toFloat(), (yOffset + curve.control1.y).toFloat(),
      (centerX - max(curve.start.x, segmentEnd)).toFloat(), (yOffset + curve.start.y).toFloat(),
    )
    path.lineTo((rightAnchor + segmentEnd).toFloat(), 0f)
    path.cubicTo(
      (rightAnchor + curve.control1.x).toFloat(), (yOffset + curve.control1.y).toFloat(),
      (curve.control2.x + rightAnchor).toFloat(), (yOffset + curve.control2.y).toFloat(),
      (rightAnchor + curve.end.x).toFloat(), (yOffset + curve.end.y).toFloat(),
    )
    addArc(
      path = path,
      center = Point(rightAnchor, centerY),
      radius = radius,
      startAngle = -(Math.PI / 2 - gap),
      sweep = sweep * 2,
    )
    path.cubicTo(
      (curve.control2.x + rightAnchor).toFloat(), (height - curve.control2.y).toFloat(),
      (curve.control1.x + rightAnchor).toFloat(), (height - curve.control1.y).toFloat(),
      (rightAnchor + max(curve.start.x, segmentEnd)).toFloat(), (height - curve.start.y).toFloat(),
    )
    path.lineTo((centerX - segmentEnd).toFloat(), height.toFloat())
    path.cubicTo(
      (centerX - curve.control1.x).toFloat(), (height - curve.control1.y).toFloat(),
      (centerX - curve.control2.x).toFloat(), (height - curve.control2.y).toFloat(),
      (centerX - curve.end.x).toFloat(), (height - curve.end.y).toFloat(),
    )
    path.close()
    return path
  }

  /**
   * A capsule taller than wide gets radius width/2. Drawing starts on the left edge below the top
   * end, arcs over the top, goes down the right edge, arcs under the bottom and returns up the
   * left edge.
   */
  private fun buildVerticalPath(width: Double, height: Double, smooth: Profile, round: Profile): Path {
    val centerX = width * 0.5
    val topAnchor = centerX
    val bottomAnchor = height - width * 0.5
    val profileFraction = computeProfileFraction(height * 0.5, centerX, round.extendedFraction)
    val extendedFraction = round.extendedFraction * profileFraction
    val segmentEnd = -centerX * extendedFraction
    val bezierCurvatureScale = lerp(round.bezierCurvatureScale, smooth.bezierCurvatureScale, profileFraction)
    val curve = Profile(
      extendedFraction = extendedFraction,
      arcFraction = round.arcFraction,
      bezierCurvatureScale = bezierCurvatureScale,
      arcCurvatureScale = 1.0,
    ).toBezier().scale(centerX)

    val arcSpan = round.arcFraction * (Math.PI / 2)
    val gap = (Math.PI / 2 - arcSpan) / 2
    val sweep = arcSpan + gap
    val yOffset = 0.0

    val path = Path()
    path.moveTo(0f, (topAnchor - segmentEnd).toFloat())
    path.cubicTo(
      (yOffset + curve.control1.y).toFloat(), (topAnchor - curve.control1.x).toFloat(),
      (yOffset + curve.control2.y).toFloat(), (topAnchor - curve.control2.x).toFloat(),
      (yOffset + curve.end.y).toFloat(), (topAnchor - curve.end.x).toFloat(),
    )
    addArc(
      path = path,
      center = Point(centerX, topAnchor),
      radius = centerX,
      startAngle = -(Math.PI - gap),
      sweep = 2 * sweep,
    )
    path.cubicTo(
      (width - curve.control2.y).toFloat(), (topAnchor - curve.control2.x).toFloat(),
      (width - curve.control1.y).toFloat(), (topAnchor - curve.control1.x).toFloat(),
      (width - curve.start.y).toFloat(), (topAnchor - max(curve.start.x, segmentEnd)).toFloat(),
    )
    path.lineTo(width.toFloat(), (bottomAnchor + segmentEnd).toFloat())
    path.cubicTo(
      (width - curve.control1.y).toFloat(), (bottomAnchor + curve.control1.x).toFloat(),
      (width - curve.control2.y).toFloat(), (bottomAnchor + curve.control2.x).toFloat(),
      (width - curve.end.y).toFloat(), (bottomAnchor + curve.end.x).toFloat(),
    )
    addArc(
      path = path,
      center = Point(width - centerX, bottomAnchor),
      radius = centerX,
      startAngle = gap,
      sweep = 2 * sweep,
    )
    path.cubicTo(
      (yOffset + curve.control2.y).toFloat(), (bottomAnchor + curve.control2.x).toFloat(),
      (yOffset + curve.control1.y).toFloat(), (bottomAnchor + curve.control1.x).toFloat(),
      (yOffset + curve.start.y).toFloat(), (bottomAnchor + max(curve.start.x, segmentEnd)).toFloat(),
    )
    path.close()
    return path
  }

  /**
   * Unclamped linear blend: progress 0 gives from and 1 gives to.
   */
  private fun lerp(from: Double, to: Double, progress: Double): Double = from + (to - from) * progress

  /**
   * Returns the fraction of the full extension that fits between the corner circle and a side's
   * middle, clamped to 0..1. For example, length 22, radius 20 and extension 0.5287 give
   * 0.1/0.5287 ≈ 0.189. A near-zero extension returns 1 so no division by zero occurs.
   */
  private fun computeProfileFraction(length: Double, radius: Double, extendedFraction: Double): Double {
    if (extendedFraction <= 1e-7) return 1.0
    val scale = length / radius
    return ((scale - 1) / extendedFraction).coerceIn(0.0, 1.0)
  }

  /** Arc of radius * arcCurvatureScale whose center is shifted by (1 - arcCurvatureScale) * radius along the arc's bisector direction. */
  private fun addOffsetArc(
    path: Path,
    center: Point,
    radius: Double,
    arcCurvatureScale: Double,
    angle: Double,
    sweep: Double,
  ) {
    // The shifted centre lies on the line from the original centre through the arc's midpoint.
    val bisectorAngle = 0.5 * sweep + angle
    val bisector = Point(cos(bisectorAngle), sin(bisectorAngle))
    val transformedCenter = center.plus(bisector.scale(radius).scale(1 - arcCurvatureScale))
    addArc(path, transformedCenter, radius * arcCurvatureScale, angle, sweep)
  }

  /** Appends a circular arc; skipped when the radius or the sweep is close to zero. */
  private fun addArc(path: Path, center: Point, radius: Double, startAngle: Double, sweep: Double) {
    // With forceMoveTo false, Android's arcTo adds a line from the current point whenever it
    // differs from the arc start.
    if (radius <= 1e-7 || abs(sweep) <= 1e-7) return
    path.arcTo(
      RectF(
        (center.x - radius).toFloat(),
        (center.y - radius).toFloat(),
        (center.x + radius).toFloat(),
        (center.y + radius).toFloat(),
      ),
      Math.toDegrees(startAngle).toFloat(),
      Math.toDegrees(sweep).toFloat(),
      false,
    )
  }

  /**
   * A width or height not above zero gives an empty Path. CAPSULE, or AUTO with the radius within
   * 0.001 of half the shorter side, gives a capsule. Otherwise the radius is clamped, and a
   * near-zero radius gives a plain rectangle.
   */
  fun createPath(width: Float, height: Float, radius: Float, smoothness: Float, shape: ShapeType): Path {
    if (width <= 0f || height <= 0f) return Path()

    // Clamped smoothness moves both working profiles away from circleProfile; for example, t = 0.5
    // gives a smooth extension ≈ 0.264.
    val t = smoothness.toDouble().coerceIn(0.0, 1.0)
    val smoothProfileForRect = circleProfile.interpolate(smoothProfile, t)
    val roundProfileForRect = circleProfile.interpolate(roundProfile, t)
    val w = width.toDouble()
    val h = height.toDouble()
    val minSide = minOf(width, height)

    // For example, AUTO with a 100 × 40 box and radius 19.9995 passes because 19.9995 ≥ 19.999.
    if (shape == ShapeType.CAPSULE || (shape == ShapeType.AUTO && radius >= minSide * 0.5f - 0.001f)) {
      return buildCapsulePath(w, h, smoothProfileForRect, roundProfileForRect)
    }

    // Keeping the radius within 0..minSide/2 means computeProfileFraction never sees a
    // length/radius below 1.
    val clampedRadius = radius.coerceIn(0f, minSide * 0.5f).toDouble()
    return if (clampedRadius <= 1e-7) Path().apply { addRect(0f, 0f, width, height, Path.Direction.CW) }
    else buildRoundedRect(w, h, clampedRadius, smoothProfileForRect, roundProfileForRect)
  }
}
