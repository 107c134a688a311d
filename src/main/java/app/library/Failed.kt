package app.library

/** A failure with its machine reason (such as "http" or "offline") and an optional free text. */
data class Failed(
    val reason: String,
    val detail: String? = null,
) : ManifestState()
