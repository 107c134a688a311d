package app.library

/** One save unit named by its base and the version of it a request was made against. */
data class SaveUnitRef(val base: String, val version: Long)
