package app.library

/** No pack of this kind is installed: the installed state "absent". */
object Absent : TransferResult() {
    override fun toString() = "Absent"
}

// The installed states under the names their users give them.
typealias EmptyTransfer = Absent
typealias AbsentState = Absent
typealias SchemaMismatch = OptionalRange
