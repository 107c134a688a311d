package app.library

/**
 * A ready database, with its versions, counts and size.
 */
data class Ready(
    val dataVersion: Int, val setCount: Int,
    val schemaVersion: Int, val catalogDataVersion: Int, val catalogSchemaVersion: Int,
    val builtOn: String, val catalogBuiltOn: String,
    val kinds: Map<String, Int>, val bytes: Long?,
) : AcceptDecision
