package app.library

/** The catalog version a superseded correction's identification points at. */
data class SupersededVersion(
    val gameId: Long,
    val kind: String,
    val region: String?,
    val rev: Int?,
    val note: String?,
    val baseVersionId: Long?,
    val languages: List<String>,
)
