/*
 * A HoldCodec case that carries one File and prints as Ready(file=...).
 */
package app.library

import java.io.File

internal data class ReadyState2(val file: File) : HoldCodec() {
    override fun toString(): String = "Ready(file=$file)"
}
