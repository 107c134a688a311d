/*
 * Describes an expected full pack by schema and data version, SHA-256 digest and size, with
 * optional catalog base versions; toString prints the ExpectedFullPack alias name.
 */
package app.library

data class ExpectedPack(
    val schemaVersion: Int,
    val dataVersion: Int,
    val sha256: String,
    val sizeBytes: Long,
    val catalogBaseSchema: Int?,
    val catalogBaseData: Int?
) {
    override fun toString(): String =
        "ExpectedFullPack(schemaVersion=$schemaVersion, dataVersion=$dataVersion, sha256=$sha256" +
            ", sizeBytes=$sizeBytes, catalogBaseSchema=$catalogBaseSchema, catalogBaseData=$catalogBaseData)"
}

typealias ExpectedFullPack = ExpectedPack
