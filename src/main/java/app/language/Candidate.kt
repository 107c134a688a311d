package app.language

/**
 * Holds the scanned byte count, the ROMs found and the names of unreadable entries, exactly as
 * given.
 */
class Candidate(val id: Long, val ids: List<RomEvidence>, val titles: List<String>)
