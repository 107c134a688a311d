/*
 * Maps each input by mode: in mode 0 a Byte becomes two hex digits, and otherwise a File becomes
 * its lowercased name.
 */
package app.capture

import java.io.File

internal class ElementMapper(private val mode: Int) : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        when (mode) {
            0 -> {
                // A negative byte such as -1 formats as "ff".
                val byte = p0 as Byte
                return "%02x".format(byte)
            }
            else -> {
                val p0 = p0 as File
                return p0.name.lowercase()
            }
        }
    }
}
