// Replacement for the host's 2D vector.
package geom

class Vector2(private val x: Float, private val y: Float) {
    constructor(s: Float) : this(s, s)

    fun values(): FloatArray {
        return floatArrayOf(x, y)
    }

    fun plus(v: Vector2): Vector2 {
        return Vector2(x + v.x, y + v.y)
    }

    fun minus(v: Vector2): Vector2 {
        return Vector2(x - v.x, y - v.y)
    }

    fun times(s: Float): Vector2 {
        return Vector2(x * s, y * s)
    }
}
