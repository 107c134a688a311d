package app.library

internal class SyncPlanState(
    val plan: SyncDiff,
    val store: SyncSession,
    val required: Set<String>,
) {
    /**
     * The dialing side's END "complete" flag; null until its END arrives.
     */
    var peerComplete: Boolean? = null
    val createdIds: LinkedHashSet<String> = linkedSetOf()
    val updatedIds: LinkedHashSet<String> = linkedSetOf()
    val pendingIds: LinkedHashSet<String> = linkedSetOf()
    val settledIds: LinkedHashSet<String> = linkedSetOf()
    val historyByKey: MutableMap<String, Set<String>> = linkedMapOf()
    /**
     * Seeded with ids of the plan's HISTORY entries.
     */
    val historyValues: MutableMap<String, String> =
        plan.first.items.filterValues { it.kind == ItemKind.HISTORY }.mapValues { it.value.tag }.toMutableMap()

    /**
     * Ids from required, updated and pending count unless created or failed. For example, required
     * {a} with created {a} contributes nothing.
     */
    fun needsSync(): Boolean =
        peerComplete == false ||
            (required + updatedIds + pendingIds - createdIds - settledIds).isNotEmpty() ||
            SyncPlanner.selectReportableStates(plan).isNotEmpty()

    companion object {
        /** Tracks whether the diff still waits for identity and returns the packet with the new status and payloads. */
        fun applyState(
            state: SyncPlanState,
            diff: SyncLanDiff,
            packet: SyncLanPacket,
            status: ItemStatus,
            payload: ByteArray? = null,
            history: ByteArray? = null,
        ): SyncLanPacket {
            // pendingIds keeps a session id only while its latest status is PENDING_IDENTITY.
            if (status == ItemStatus.PENDING_IDENTITY) state.pendingIds += diff.sessionId
            else state.pendingIds -= diff.sessionId
            // Binary and key are always overwritten, so passing null clears earlier payloads.
            return packet.copy(status = status, bytes = payload, history = history)
        }
    }
}
