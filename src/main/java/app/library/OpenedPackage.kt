/*
 * Bundles per-base maps of packed files, optional play sessions, a format number and profile
 * names.
 */
package app.library

import android.database.sqlite.SQLiteDatabase
import java.io.File

data class OpenedPackage(
    val bases: LinkedHashMap<String, LinkedHashMap<String, PackedFile>>,
    val sessions: List<PlaySessionRow>?,
    val format: Int,
    val profiles: Set<String>,
)
