/*
 * Compares two devices' sync manifests unit by unit and gives each unit an action, along with any
 * device the user chose for a conflicting unit. The constructor walks the union of both manifests'
 * item ids in sorted order and decides a state for each id. It also checks that every choice names
 * an existing conflicting unit and one of the two device ids. withChoice never mutates: it builds
 * a whole new diff from the earlier choices plus the new one, so all checks run again.
 * computeDigest hashes a JSON rendering of both device ids, both problem lists, the retention
 * summaries when both sides support them, and every unit.
 */
package app.library

import app.library.PackUtils.historyIdFromUserId
import app.library.PackUtils.toJsonObject
import app.library.PackUtils.toJsonValues
import app.library.PackUtils.toReasonArray
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class SyncDiff(
    val first: SyncLanManifest,
    val second: SyncLanManifest,
    choices: Map<String, String>,
) {
    val problems: LinkedHashMap<String, String>
    val units: List<SyncLanDiff>

    init {
        // Both device ids must be non-blank and distinct, so a device cannot be compared with
        // itself.
        require(first.deviceId.isNotBlank() && second.deviceId.isNotBlank() && first.deviceId != second.deviceId)
        val choiceMap = choices
        // Problem maps are combined with the second manifest winning on a duplicate id, and any
        // unit listed there is unavailable.
        problems = LinkedHashMap<String, String>(first.problems + second.problems)
        // After mapping, every chosen id must match a unit, so a choice for an unknown id fails
        // construction.
        units =
            (first.items.keys union second.items.keys).sorted()
                .map { id: String ->
                    val one = first.items[id]
                    val two = second.items[id]
                    // The id comes from the union of both key sets, so two is non-null whenever
                    // one is null.
                    val kind = one?.kind ?: two!!.kind
                    require(one == null || two == null || one.kind == two.kind) { "sync unit kind changed" }
                    // A USER unit is unavailable if its history id is orphaned on either device,
                    // or is absent from both the items and the problems of that device.
                    val rom = if (kind == ItemKind.USER) historyIdFromUserId(id) else null
                    val state = when {
                        id in problems -> ItemState.UNAVAILABLE
                        rom != null &&
                            (
                                rom in first.orphanRoms ||
                                    (rom !in first.items && rom !in first.problems)
                                )
                        -> ItemState.UNAVAILABLE
                        rom != null &&
                            (
                                rom in second.orphanRoms ||
                                    (rom !in second.items && rom !in second.problems)
                                )
                        -> ItemState.UNAVAILABLE
                        // Play and history units must exist on both sides; equal tags give SAME
                        // and different tags, such as a and b, give MERGE.
                        kind == ItemKind.PLAY || kind == ItemKind.HISTORY -> if (one == null || two == null) {
                            ItemState.UNAVAILABLE
                        } else if (one.tag == two.tag) {
                            ItemState.SAME
                        } else {
                            ItemState.MERGE
                        }
                        // A save present on only one device is unavailable rather than copied.
                        kind == ItemKind.SAVE && (one == null || two == null) -> ItemState.UNAVAILABLE
                        else -> when (
                            LibraryStore.syncDirection(
                                one?.value,
                                two?.value,
                            ).decision
                        ) {
                            // Other kinds follow LibraryStore.syncDirection on the two values, and
                            // an incomplete decision counts as unavailable.
                            SyncDirection.SAME -> ItemState.SAME
                            SyncDirection.FIRST_TO_SECOND -> ItemState.FIRST
                            SyncDirection.SECOND_TO_FIRST -> ItemState.SECOND
                            SyncDirection.CONFLICT -> ItemState.CONFLICT
                            SyncDirection.INCOMPLETE -> ItemState.UNAVAILABLE
                        }
                    }
                    // A choice is accepted only for a CONFLICT unit and must name one of the two
                    // devices; anything else fails construction.
                    require(
                        choiceMap[id] == null || (
                            state == ItemState.CONFLICT &&
                                choiceMap[id] in listOf(first.deviceId, second.deviceId)
                            ),
                    )
                    SyncLanDiff(id, kind, state, one, two, choiceMap[id])
                }.also { view ->
                    choiceMap.keys.forEach { id ->
                        require(view.any { it.sessionId == id })
                    }
                }
    }

    fun withChoice(
        id: String,
        deviceId: String,
    ): SyncDiff {
        // Only a unit that is currently in conflict can be chosen; the new pair overrides any
        // earlier selection for the same id.
        require(units.any { it.sessionId == id && it.action == ItemState.CONFLICT })
        return SyncDiff(
            first,
            second,
            units.mapNotNull { current -> current.selectedDevice?.let { current.sessionId to it } }.toMap() +
                (id to deviceId),
        )
    }

    // The review step's names for withChoice and the unit list.
    fun select(id: String, deviceId: String): SyncDiff = withChoice(id, deviceId)

    fun units(): List<SyncLanDiff> = units

    /**
     * Conflicts that still lack a chosen device; an empty list means every conflict has one.
     */
    fun unresolvedConflicts(): List<SyncLanDiff> =
        units.filter { it.action == ItemState.CONFLICT && it.selectedDevice == null }

    /**
     * Missing sides and selections are written as JSON null, so every unit object carries all of
     * its keys.
     */
    fun computeDigest(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(
            JSONObject()
                .put("first", first.deviceId)
                .put("second", second.deviceId)
                .put("firstProblems", toReasonArray(first.problems))
                .put("secondProblems", toReasonArray(second.problems)).also { root ->
                    if (first.retentionSupported && second.retentionSupported) {
                        root.put("firstRetention", toJsonValues(first.retention as Map<String, SyncRetentionSummary>))
                        root.put("secondRetention", toJsonValues(second.retention as Map<String, SyncRetentionSummary>))
                    }
                }
                .put(
                    "units",
                    JSONArray().also { array ->
                        units.forEach { unit ->
                            array.put(
                                JSONObject()
                                    .put("id", unit.sessionId)
                                    .put("kind", unit.kind.name)
                                    .put("action", unit.action.name)
                                    .put("first", unit.first?.let(::toJsonObject) ?: JSONObject.NULL)
                                    .put("second", unit.second?.let(::toJsonObject) ?: JSONObject.NULL)
                                    .put("selected", unit.selectedDevice ?: JSONObject.NULL),
                            )
                        }
                    },
                ).toString().toByteArray(),
        )
}
