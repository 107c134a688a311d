/*
 * Orders two values by one of several fixed rules, chosen by the integer kind given at
 * construction. Each rule casts both arguments to the type it expects. Most rules compare File
 * names or absolute paths. Others compare a key, path, sequence, session id or name field of
 * library and capture records. A value of the wrong type for the chosen kind fails with
 * ClassCastException, and any kind not listed falls back to ascending file name.
 */
package app.library

import app.capture.FileStamp
import app.capture.Loss
import java.io.File
import java.util.Comparator

/** Sort orders, one per [kind]. */
internal class OrderComparator(private val kind: Int) : Comparator<Any?> {
    /**
     * compareValues puts a null key before any non-null key, so null keys sort first in ascending
     * kinds.
     */
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        0 -> compareValues((a as File).name, (b as File).name)
        1 -> compareValues((a as File).name, (b as File).name)
        // Kinds 2, 3 and 15 pass b before a, which reverses their order.
        2 -> compareValues((b as File).name, (a as File).name)
        3 -> compareValues((b as File).name, (a as File).name)
        4 -> compareValues((a as RomFileRow2).key, (b as RomFileRow2).key)
        5 -> compareValues((a as ScannedFile).path, (b as ScannedFile).path)
        6 -> compareValues((a as File).name, (b as File).name)
        7 -> compareValues((a as File).name, (b as File).name)
        8 -> compareValues((a as FileStamp).path, (b as FileStamp).path)
        9 -> compareValues((a as File).name, (b as File).name)
        10 -> compareValues((a as File).absolutePath, (b as File).absolutePath)
        11 -> compareValues((a as FileStamp).path, (b as FileStamp).path)
        12 -> compareValues((a as File).absolutePath, (b as File).absolutePath)
        // the held journal sorts last
        13 -> compareValues((a as File).name == "save-exchange.journal.hold", (b as File).name == "save-exchange.journal.hold")
        // A string not found in chineseGenres gets index -1, so it sorts ahead of every listed
        // genre.
        14 -> compareValues(TitleSorter.chineseGenres.indexOf(a as String), TitleSorter.chineseGenres.indexOf(b as String))
        15 -> compareValues((b as SyncHistoryEntry).sequence, (a as SyncHistoryEntry).sequence)
        16 -> compareValues((a as PlaySessionRow).sessionId, (b as PlaySessionRow).sessionId)
        17 -> compareValues((a as PlaySessionRow).sessionId, (b as PlaySessionRow).sessionId)
        18 -> compareValues((a as Loss).name, (b as Loss).name)
        19 -> compareValues((a as ChangeRecord).sessionId, (b as ChangeRecord).sessionId)
        // HISTORY records first
        20 -> compareValues(if ((a as ChangeRecord).kind == ItemKind.HISTORY) 0 else 1, if ((b as ChangeRecord).kind == ItemKind.HISTORY) 0 else 1)
        21 -> compareValues((a as PlaySessionRow).sessionId, (b as PlaySessionRow).sessionId)
        else -> compareValues((a as File).name, (b as File).name)
    }
}
