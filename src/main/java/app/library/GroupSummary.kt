package app.library

/** One game group of IdentificationRepository.listGameGroups, shown by its representative ROM. */
data class GroupSummary(
    val romFileId: Long,
    val totalMs: Long,
    val title: String,
    val isPending: Boolean,
    val isUnavailable: Boolean,
    val isUnidentified: Boolean,
)
