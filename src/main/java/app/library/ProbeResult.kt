/*
 * Holds schema and data integers, with nullable catalog counterparts.
 */
package app.library

data class ProbeResult(
    val schema: Int,
    val data: Int,
    val catalogSchema: Int?,
    val catalogData: Int?,
)
