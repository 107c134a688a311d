package app.library

/**
 * A ready database, with its versions, counts and size.
 */
data class Ready(
    val dataVersion: Int, val setCount: Int,
    val schemaVersion: Int, val catalogDataVersion: Int, val catalogSchemaVersion: Int,
    val builtOn: String, val catalogBuiltOn: String,
    val kinds: Map<String, Int>, val bytes: Long?,
) : SchemaParseResult(), AcceptDecision {
    /** The same state with the byte total read from the bytes file. */
    fun withBytes(bytes: Long?): Ready = copy(bytes = bytes)
}

typealias InstalledPack = Ready
typealias LoadedMediaPack = Ready
