package app.library

/** Carries ids across catalog redirects. */
object IdMapping {
    /** The end of [id]'s redirect chain in [redirects]; an id in a loop stays itself. */
    fun follow(id: Long, redirects: Map<Long, Long>): Long = LinkResolver(true, redirects).resolve(id)
}
