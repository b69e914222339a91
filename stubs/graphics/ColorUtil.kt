// Replacement for the host's colour helpers.
package graphics

object ColorUtil {
    fun copy(from: FloatArray, to: FloatArray) {
        from.copyInto(to)
    }
}
