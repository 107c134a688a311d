package app.library

/**
 * An Outcome holding the rejection reason; detail may be null.
 */
data class Rejected(val reason: RejectReason, val detail: String?) : Outcome()
