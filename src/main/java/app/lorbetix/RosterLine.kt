package app.lorbetix

/** 名录文本中的一行记录。 */
data class RosterLine(
    val id: String,
    val name: String,
    val group: String,
    val original: String,
    val enabled: Boolean,
    val unusable: Boolean,
    val published: String,
    val reason: String,
)
