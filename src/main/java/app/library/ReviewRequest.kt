package app.library

/** A choice made during a LAN sync review: keep device [selected]'s copy of conflicting [unit]. */
data class ReviewRequest(val unit: String, val selected: String)

/** The link a review choice arrived on; a choice from a link the session no longer uses is dropped. */
class ReviewContext(val connection: Any?)
