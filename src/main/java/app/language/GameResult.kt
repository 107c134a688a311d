/*
 * Holds a game match made by one of four allowed methods, and gives its pending value to callers
 * through provide.
 */
package app.language

data class GameResult(
    val gameId: Long?, val method: MatchMethod, val suspectedRevision: Boolean,
    val pending: Pending?, val inferredLanguages: List<String>,
) : HitProvider() {
    init {
        require(method == MatchMethod.GAME_CODE || method == MatchMethod.FUZZY_NAME || method == MatchMethod.NAME || method == MatchMethod.SCREEN_SCRAPER)
        // With no game id, the result must carry a pending value and cannot be flagged as a
        // suspected revision.
        if (gameId == null) {
            require(!suspectedRevision)
            require(pending != null)
        }
    }

    override fun provide(): Pending? = pending

    override fun toString(): String =
        "Game(gameId=$gameId, method=$method, suspectedRevision=$suspectedRevision, pending=$pending, inferredLanguages=$inferredLanguages)"
}
