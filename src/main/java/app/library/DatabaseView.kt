package app.library

/**
 * copy() shares the same backups ArrayList, so changes to it show in every copy.
 */
data class DatabaseView(
    val ok: Boolean,
    val reason: String,
    val dbVersion: Int?,
    val supportedVersion: Int,
    val detail: String,
    val backups: ArrayList<DisplacedDatabase>,
)
