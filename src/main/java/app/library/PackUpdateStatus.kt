package app.library

// A category's update status beside CheatChange (full download) and SettingsChange (delta).

/** No pack of this category can be updated. */
object Unavailable : ScanChange() {
    override fun toString() = "Unavailable"
}

/** The release pack needs a newer app (its schema is not supported). */
object RequiresUpgrade : ScanChange() {
    override fun toString() = "RequiresUpgrade"
}

/** The installed pack is current. */
object Current : ScanChange() {
    override fun toString() = "Current"
}
