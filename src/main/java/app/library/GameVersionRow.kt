/*
 * Holds one game version's facts as a data class; region, code and base-region fields may be null.
 */
package app.library

data class GameVersionRow(
    val revision: Int,
    val flags: String,
    val versionId: Long,
    val gameId: Long,
    val kind: String,
    val region: String?,
    val nointro: String?,
    val gameCode: String?,
    val baseRegion: String?,
    val videoBaseRegion: String?,
    val languages: Set<String>
) {
    /**
     * Labels printed output VersionFacts rather than the class name, listing every field in order.
     */
    override fun toString(): String =
        "VersionFacts(rev=$revision, flags=$flags, versionId=$versionId, gameId=$gameId, kind=$kind" +
            ", region=$region, nointro=$nointro, gameCode=$gameCode, baseRegion=$baseRegion, videoBaseRegion=" +
            "$videoBaseRegion, languages=$languages)"
}
