package app.library

/** Transfer state of a pack that is not installed. */
object Absent : TransferResult()
