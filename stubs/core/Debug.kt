// Replacement for the host's debug switch and log.
package core

object Debug {
    var enabled = false
}

object Log {
    fun info(text: String) {
        println(text)
    }
}
