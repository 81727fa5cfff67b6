/*
 * Immutable double-precision 2D point with vector addition, subtraction and uniform scaling.
 */
package calsaren

internal data class Point(val x: Double, val y: Double) {
  operator fun plus(other: Point) = Point(x + other.x, y + other.y)
  operator fun minus(other: Point) = Point(x - other.x, y - other.y)
  fun scale(factor: Double) = Point(x * factor, y * factor)
}
