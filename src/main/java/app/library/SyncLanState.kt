/*
 * Holds one immutable snapshot of a LAN sync session: a required phase plus optional peer,
 * pairing, plan, result, progress and error details. Changes are made by copying.
 */
package app.library

/**
 * Every field except phase has a default, and copy(review) replaces only plan.
 */
data class SyncLanState(
    val phase: SyncPhase,
    val peerId: String? = null,
    val pairingCode: String? = null,

    val remembered: Boolean = false,
    val plan: SyncDiff? = null,
    val result: SyncLanBatchResult? = null,
    val problems: Map<String, String> = emptyMap(),
    val error: String? = null,
    val selfName: String? = null,
    val peerName: String? = null,

    val firstName: String? = null,
    val secondName: String? = null,
    val sides: Map<String, Pair<SyncLanSide, SyncLanSide>> = emptyMap(),
    val awaitingPeer: Boolean = false,
    val reason: String? = null,
    val progressDone: Int? = null,
    val progressTotal: Int? = null,
    val failedUnitId: String? = null,
) {
    /** The state with [review] as the plan under review (lan_choose's copy). */
    fun copy(review: SyncDiff?): SyncLanState = copy(plan = review)
}
