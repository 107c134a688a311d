package app.library

/** Picks the name to show from a catalog row's names: Chinese, English and the plain display name. */
fun interface DisplayNames {
    fun pick(names: Array<String>): String
}
