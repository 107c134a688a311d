package app.library

/** No pack of this kind is installed: the installed state "absent". */
object Absent : TransferResult() {
    override fun toString() = "Absent"
}

// The installed states under the names their users give them.
typealias EmptyTransfer = Absent
typealias AbsentState = Absent
typealias SchemaMismatch = OptionalRange

// IndexedLabel is an installed pack (its release sha256, schema and data version); OptionalRange a
// pack whose schema this app does not read.
val IndexedLabel.sha256: String? get() = label
val IndexedLabel.schemaVersion: Int get() = major
val IndexedLabel.dataVersion: Int get() = minor
val OptionalRange.schemaVersion: Int? get() = low
val OptionalRange.dataVersion: Int? get() = high
