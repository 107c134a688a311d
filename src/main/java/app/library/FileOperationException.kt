/*
 * An IOException whose constructors build the message from a memory limit, from a file with an
 * optional target and detail, or from a plain reason.
 */
package app.library

import java.io.File
import java.io.IOException

open class FileOperationException : IOException {
    constructor(limitKb: Int, neededKb: Long) : super("${neededKb} kb of memory would be needed; limit was ${limitKb} kb. If the file is not corrupt, consider increasing the memory limit.")
    /**
     * With file "a", target "b" and detail "gone", the message is "a -> b: gone". A null target or
     * detail drops its part.
     */
    constructor(file: File, target: File?, detail: String?) : super(StringBuilder(file.toString()).apply { if (target != null) append(" -> $target"); if (detail != null) append(": $detail") }.toString())
    constructor(reason: String) : super(reason)
    // The second argument does not affect the message.
    constructor(message: String, code: Int) : super(message)
}
