/*
 * Reads a sync plan (a SyncDiff) to work out which sessions stay pending, which block the batch
 * and which changed, and turns sync failures into short reason codes. collectPlanStates builds the
 * ordered per-session status map. remaining exposes that map, and selectReportableStates filters
 * it through shouldReport. History units are compared with ownDeviceId, which is read from the
 * library store on first use and then cached for the life of the object.
 */
package app.library

import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal object SyncPlanner {
    val ownDeviceId by lazy { LibraryStore.deviceState(AppStorage.library)?.deviceId.orEmpty() }
    /** The plan entries that a confirmed selection pins (PackUtils2's merge). */
    fun mergePlanEntries(plan: SyncDiff, device: String) = app.library.mergePlanEntries(plan, device)

    val terminalStates = setOf("COMPLETE", "PARTIAL", "FAILED", "PEER_ENDED", "CLOSED")

    /**
     * A PENDING_IDENTITY session is kept only when one side lists it as a problem while the other
     * side's item has a value or is a history item tagged by another device. Returned ids keep
     * collectPlanStates' order.
     */
    fun selectReportableStates(plan: SyncDiff): Set<String> {
        val planStates = collectPlanStates(plan)

        val selected = linkedMapOf<String, ItemStatus>()
        for ((sessionId, state) in planStates) {
            // A missing item never satisfies its side, because a null item has neither a value nor
            // the HISTORY kind.
            val foundOnBothSides = (
                plan.first.problems.containsKey(sessionId) &&
                    plan.second.items[sessionId].let { item ->
                        item?.value != null || (item?.kind == ItemKind.HISTORY && item.tag != ownDeviceId)
                    }
                ) || (
                plan.second.problems.containsKey(sessionId) &&
                    plan.first.items[sessionId].let { item ->
                        item?.value != null || (item?.kind == ItemKind.HISTORY && item.tag != ownDeviceId)
                    }
                )
            if (shouldReport(state, foundOnBothSides)) selected[sessionId] = state
        }
        return selected.keys
    }

    /**
     * Only UNAVAILABLE units enter here, as PENDING_IDENTITY, and only when either side has a
     * value or the history check passes.
     */
    fun collectPlanStates(plan: SyncDiff): LinkedHashMap<String, ItemStatus> {
        val planStates = linkedMapOf<String, ItemStatus>()
        for (unit in plan.units) {
            if (unit.action != ItemState.UNAVAILABLE) continue
            val localPresent = unit.first?.value != null
            val remotePresent = unit.second?.value != null
            // A history entry still counts when any side carries a tag from another device.
            val historyAsymmetric = unit.kind == ItemKind.HISTORY &&
                listOfNotNull(unit.first, unit.second).any { it.tag != ownDeviceId }
            if (localPresent || remotePresent || historyAsymmetric) {
                planStates[unit.sessionId] = ItemStatus.PENDING_IDENTITY
            }
        }
        // This runs after the unit pass, so a problem overwrites a pending entry for the same
        // session. The value "blocked" becomes BLOCKED, and any other value becomes INVALID.
        for ((sessionId, choice) in plan.problems) {
            planStates[sessionId] = if (choice == "blocked") ItemStatus.BLOCKED else ItemStatus.INVALID
        }
        return planStates
    }

    /** Reason name of every unit the plan leaves pending, keyed by session id. */
    fun remaining(plan: SyncDiff): Map<String, String> =
        collectPlanStates(plan).mapValues { it.value.name }

    /** Units that block the batch before any transfer. */
    fun skipped(plan: SyncDiff): Set<String> = selectReportableStates(plan)

    /**
     * INVALID and BLOCKED are reported unconditionally, PENDING_IDENTITY only when
     * foundOnBothSides holds, and every other status never.
     */
    fun shouldReport(reason: ItemStatus, foundOnBothSides: Boolean): Boolean = when (reason) {
        ItemStatus.INVALID,
        ItemStatus.BLOCKED -> true
        ItemStatus.PENDING_IDENTITY -> foundOnBothSides
        else -> false
    }

    /**
     * Returns the diff count first and the union count second: planned {a, b} with diff {b, c}
     * yields 2 to 3. A null in diff counts as one element.
     */
    fun plannedAndDiffSizes(planned: Set<String>, diff: Set<String?>): Pair<Int, Int> =
        diff.size to (planned + diff).size

    /**
     * Takes available units whose state differs, then adds any available unit whose id is a
     * history key derived from one of those changed ids.
     */
    fun collectChangedIds(plan: SyncDiff): Set<String> {
        val changed = plan.units.filter {
            // A SAME unit still counts when its revisions differ. If neither side has a value,
            // both revisions are null, so the unit is dropped.
            it.action != ItemState.UNAVAILABLE &&
                !(it.action == ItemState.SAME && it.first?.value?.revision == it.second?.value?.revision)
        }
        val recordIds = changed.mapNotNull { LibraryStore.historyKeyFromSave(it.sessionId) }.toSet()
        val matchingRecords = plan.units.filter { it.sessionId in recordIds && it.action != ItemState.UNAVAILABLE }
        return (changed + matchingRecords).map { it.sessionId }.toSet()
    }

    fun classifyFailure(error: Exception): String {
        val causes = error.walkCauses()
        val problemMessage = causes.firstNotNullOfOrNull { cause ->
            if (cause is QuickSaveUnfinishedException) {
                "quick_save_unfinished"
            } else {
                // Codes are matched on exact message text, cause by cause in chain order. Any
                // other or missing message gives null, and the next cause is tried.
                when (cause.message) {
                    "pairing confirmation mismatch" -> "pairing_mismatch"
                    "paired device key changed" -> "key_changed"
                    else -> null
                }
            }
        }
        // Specific codes win over network ones: a SocketException caused by a "paired device key
        // changed" error returns "key_changed".
        if (problemMessage != null) return problemMessage
        val networkFailure = causes.any {
            it is EOFException || it is InterruptedIOException || it is SocketException ||
                it is SocketTimeoutException || it is UnknownHostException || it is ConnectException ||
                it is NoRouteToHostException || it is SSLException
        }
        return if (networkFailure) "network" else "other"
    }

    /**
     * Walks the exception cause chain, stopping when a cause repeats so that a cyclic
     * chain cannot loop forever.
     */
    private fun Throwable.walkCauses(): List<Throwable> {
        val chain = mutableListOf<Throwable>()
        var current: Throwable? = this
        while (current != null) {
            // A repeat is detected by identity, not by equals.
            if (chain.any { it === current }) break
            chain += current
            current = current.cause
        }
        return chain
    }
}

/** The library's state row (which holds its device id), or null while user storage is closed. */
private fun LibraryStore.deviceState(database: LibraryDatabase?): LibraryStateRow? = database?.library?.getLibraryState()
