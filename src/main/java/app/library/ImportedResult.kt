/*
 * Holds a Ready status as a value that is both a DataSource and an AcceptDecision.
 */
package app.library

data class ImportedResult(
    val status: Ready
) : DataSource(), AcceptDecision {
    override fun toString() = "Imported(status=$status)"
}

typealias PackAccepted = ImportedResult
