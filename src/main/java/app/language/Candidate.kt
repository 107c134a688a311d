package app.language

/**
 * Holds an id with its tags and titles exactly as given.
 */
class Candidate(val id: Long, val tags: List<String>, val titles: List<String>)
