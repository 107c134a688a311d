package app.library

/**
 * A DataSource that carries the reason it was rejected instead of data.
 */
data class Rejected(val reason: String) : DataSource()
