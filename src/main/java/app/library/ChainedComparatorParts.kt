package app.library

// The rows and comparators ChainedComparator's tie-breaking modes 2, 3, 4 and the default read.
// Nothing builds those modes; these are the plain shapes the casts need.

/** A restore source's slot: higher priority sorts first. */
class SourceSlot(@JvmField val priority: Long)

/** Where a restore source lives: type "backup" roots are named "bak<N>@...". */
class StorageRoot(@JvmField val type: String, @JvmField val name: String)

/** A restore source: a slot, or else a storage root. */
class SourceCandidate(@JvmField val slot: SourceSlot?, @JvmField val root: StorageRoot)

fun interface SourceComparator : Comparator<Any?>

/** The key a path is weighted under. */
object PathKeys {
    @JvmStatic
    fun key(path: String): String = path
}

class PathItem(@JvmField val path: String)

class OrderedItem(@JvmField val sortKey: String)

fun interface RecordComparator : Comparator<Any?>

class IndexedRecord(@JvmField val id: Long)
