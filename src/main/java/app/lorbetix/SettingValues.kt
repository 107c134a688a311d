package app.lorbetix

/** Parses setting values that are numbers. */
object SettingValues {
    /** The solar sensor level: a plain decimal 0..10, else null. */
    fun parseLevel(text: String?): Int? {
        if (text.isNullOrEmpty() || !text.all { it in '0'..'9' } || text.length > 2) return null
        return text.toInt().takeIf { it in 0..10 }
    }
}
