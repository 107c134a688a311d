package app.library

/** A media pack import that stopped because it was cancelled. */
object ImportOutcome : DataSource(), AcceptDecision {
    override fun toString() = "Cancelled"
}
