// Replacement for the host's numeric helpers.
package numeric

object Transform {
    fun interpolate(a: Float, b: Float, t: Float): Float {
        return a + (b - a) * t
    }
}
