package app.library

import java.io.File

/**
 * The Ready state for one file, and toString prints only that file.
 */
internal data class ReadyState2(val file: File) : SyncState() {
    override fun toString(): String = "Ready(file=$file)"
}
