/*
 * Release metadata: schema and data versions, Chinese/English notes, optional catalog base, full
 * asset, deltas.
 */
package app.library

data class ReleasePack(
    val schemaVersion: Int,
    val dataVersion: Int,
    val notesZh: String,
    val notesEn: String,
    val catalogBase: ReleasePackVersion?,
    val full: ReleaseAsset,
    val deltas: List<ReleaseDelta>,
)
