/*
 * Records a version matched by plain or padded hash, with its game id and languages; provide
 * returns null.
 */
package app.language

data class VersionResult(val versionId: Long, val gameId: Long, val method: MatchMethod, val padByte: Int?, val languages: ArrayList<String>) : HitProvider() {
    init {
        require(method == MatchMethod.HASH || method == MatchMethod.PADDED_HASH)
        // A pad byte is given exactly when the padded-hash method was used.
        require((method == MatchMethod.PADDED_HASH) == (padByte != null))
    }

    override fun provide(): Pending? = null

    override fun toString(): String =
        "Version(versionId=$versionId, gameId=$gameId, method=$method, padByte=$padByte, languages=$languages)"
}
