/*
 * Holds a device's sync history: live entries, per-group retirement marks, entries protected under
 * an open conflict id, and the ids of resolved conflicts. mergeWith builds a new history from two.
 * It drops the protected sets of resolved conflicts and collapses entries that share a group and
 * sequence, which must carry the same content hash. It also drops entries at or below a group's
 * retired mark and keeps only each group's newest entries while retiring the rest. resolveConflict
 * moves a conflict's protected entries into the main set and runs the merge again against an empty
 * history.
 */
package app.library

data class SyncHistory(
    val entries: Set<SyncHistoryEntry> = emptySet(),
    val retiredThrough: Map<SyncHistoryGroup, Long> = emptyMap(),
    val protectedEntries: Map<String, Set<SyncHistoryEntry>> = emptyMap(),
    val resolved: Set<String> = emptySet(),
) {
    init {
        // Retirement marks must be positive, because zero stands for nothing retired in the
        // lookups below.
        require(retiredThrough.values.all { it > 0 })
    }

    /** The sync code's names for [protectedEntries], [retiredThrough] and [isKnown]. */
    val `protected`: Map<String, Set<SyncHistoryEntry>> get() = protectedEntries

    val retired: Map<SyncHistoryGroup, Long> get() = retiredThrough

    // The WebDAV history code's names for the parts of a history.
    val groups: Map<SyncHistoryGroup, Long> get() = retiredThrough

    val byFile: Map<String, Set<SyncHistoryEntry>> get() = protectedEntries

    val markers: Set<String> get() = resolved

    fun allEntries(): Set<SyncHistoryEntry> = activeEntries()

    fun hasGroup(group: SyncHistoryGroup): Boolean = isKnown(group)

    fun isKnown(group: SyncHistoryGroup): Boolean =
        group in retiredThrough || activeEntries().any { it.group == group }

    fun mergeWith(other: SyncHistory): SyncHistory {
        // Resolved ids are unioned, so a conflict resolved on either side stays resolved and its
        // protected set is not carried over.
        val resolved = resolved union other.resolved
        val unresolved =
            (this.protected.keys union other.protected.keys)
                .filter { id -> id !in resolved }
        val protected =
            unresolved.associateWith { id ->
                collapse(
                    (this.protected[id] ?: emptySet())
                        union (other.protected[id] ?: emptySet()),
                )
            }
        var retired =
            (retiredThrough.keys union other.retiredThrough.keys).associateWith { group ->
                maxOf(retiredThrough[group] ?: 0, other.retiredThrough[group] ?: 0)
            }.toMutableMap()
        // An entry survives only above its group's retired mark; for example, a mark of 4 keeps
        // sequence 5 and drops 4.
        val merged = collapse(entries union other.entries)
            .filter { it.sequence > (retired[it.group] ?: 0) }
        val candidates = (
            merged + protected.values.flatten()
        ).groupBy { it.group to it.sequence }
        // Protected entries are checked as well, so a protected copy with a different hash for the
        // same group and sequence fails the merge.
        candidates.values.forEach { versions ->
            require(versions.map { it.contentHash }.distinct().size == 1)
        }
        // Within a group the newest sequence comes first, then the latest write time with a
        // missing time counted as zero, then the hash for a stable order.
        val retained =
            merged.groupBy { it.group }.flatMap { (group, versions) ->
                val sorted =
                    versions.sortedWith(
                        compareByDescending<SyncHistoryEntry> { it.sequence }
                            .thenByDescending { it.writtenAt ?: 0L }
                            .thenBy { it.contentHash },
                    )
                // session-start groups keep three entries and others keep one; for example,
                // session-start sequences 1 to 5 keep 5, 4 and 3 and retire through 2.
                val keep = if (group.purpose == "session-start") 3 else 1
                val selected = sorted.take(keep)
                // Entries beyond the kept ones are retired for this group.
                sorted.drop(keep).maxOfOrNull { it.sequence }?.let { newest ->
                    retired[group] = maxOf(retired[group] ?: 0L, newest)
                }
                selected
            }
        return SyncHistory(
            retained.toSet(),
            retired,
            protected,
            resolved,
        )
    }

    /**
     * Returns one above the higher of the retired mark and the newest active entry, protected ones
     * included; addExact throws on overflow instead of wrapping.
     */
    fun nextVersionFor(group: SyncHistoryGroup): Long =
        Math.addExact(
            maxOf(
                retiredThrough[group] ?: 0,
                activeEntries()
                    .filter { it.group == group }
                    .maxOfOrNull { it.sequence } ?: 0,
            ),
            1L,
        )

    fun activeEntries(): Set<SyncHistoryEntry> =
        collapse(entries union this.protected.values.flatten())

    /**
     * Merging with an empty history applies collapsing, retirement and the per-group limits again
     * to the combined entries.
     */
    fun resolveConflict(conflict: String): SyncHistory {
        val protected = this.protected[conflict] ?: emptySet()
        return copy(
            entries = entries union protected,
            protectedEntries = this.protected - conflict,
            resolved = resolved + conflict,
        ).mergeWith(SyncHistory())
    }

    companion object {
        fun of(
            entries: Set<SyncHistoryEntry>,
            groups: Map<SyncHistoryGroup, Long>,
            byFile: Map<String, Set<SyncHistoryEntry>>,
            markers: Set<String>,
        ): SyncHistory = SyncHistory(entries, groups, byFile, markers)

        // Joins entries of the same group and sequence; their content hashes must agree.
        private fun collapse(
            entries: Set<SyncHistoryEntry>,
        ): Set<SyncHistoryEntry> {
            return entries
                .groupBy { it.group to it.sequence }
                .map { (_, versions) ->
                    require(versions.map { it.contentHash }.distinct().size == 1)
                    // The collapsed entry keeps the latest known write time, or null if no version
                    // had one.
                    versions.first().copy(writtenAt = versions.mapNotNull { it.writtenAt }.maxOrNull())
                }
                .toSet()
        }
    }
}
