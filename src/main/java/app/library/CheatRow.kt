package app.library

/** Flat cheat row together with the cheat's group. */
data class CheatRow(
    val cheatId: Long,
    val sortOrder: Long,
    val descriptionZh: String,
    val descriptionOriginal: String,
    val code: String,
    val groupId: Long,
    val groupSort: Long,
    val groupZh: String,
    val groupEn: String,
)
