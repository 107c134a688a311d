package app.lorbetix

/** A user change to one cheat entry, with the kind of change in [op]. */
data class CustomChange(
        val op: Char,
        val key: String,
        val enabled: Boolean,
        val name: String,
        val group: String,
        val original: String?
)
