/*
 * Runs a confirmed sync plan against a peer through a blocking request/reply transport, one unit
 * at a time in a fixed order. For each unit it checks that both sides still match the planned
 * hashes, asks the peer to apply the local bytes and commits the merged result locally. It then
 * acknowledges the unit to the peer. Save units record their history id, and a second pass pushes
 * those histories. Results are gathered by id and streamed to onProgress, and the run ends with an
 * END packet that tells the peer whether the batch can be committed.
 */
package app.cheats

import app.library.SyncOperationCode as Command
import app.library.FileNames
import app.library.ItemKind
import app.library.ItemState
import app.library.ItemStatus
import app.library.LibraryStore
import app.library.PackUtils
import app.library.StateException
import app.library.SyncCodec
import app.library.SyncDiff
import app.library.SyncExternalPlay
import app.library.SyncLanBatchResult
import app.library.SyncLanDiff
import app.library.SyncLanPacket
import app.library.SyncLanUnitResult
import app.library.SyncPlanner
import app.library.SyncPlaySnapshot
import app.library.role
import org.json.JSONObject
import java.security.MessageDigest

/**
 * transport is called synchronously, and its reply is used directly; onComplete fires after every
 * successful local commit.
 */
class SyncSession(
    val plan: SyncDiff,
    val store: app.library.SyncSession,
    val transport: (SyncLanPacket) -> SyncLanPacket,
    val onComplete: () -> Unit,
    val onProgress: (SyncLanUnitResult) -> Unit,
) {
    /**
     * Every reply must echo the request's operation and id and carry a status, or this throws
     * IllegalArgumentException; callers rely on this when they use status!!.
     */
    fun exchange(packet: SyncLanPacket): SyncLanPacket {
        val reply = transport(packet)
        require(
            reply.operation == packet.operation &&
                reply.id == packet.id && reply.status != null,
        ) { "unexpected sync reply" }
        return reply
    }

    /**
     * Requires a plan with no unresolved conflicts. A unit that fails a check is reported and
     * skipped, so the loop carries on with the next unit. A peer snapshot that differs from the
     * plan throws instead, which ends the run before END is sent.
     */
    fun sync(planned: Set<String>): SyncLanBatchResult {
        require(plan.unresolvedConflicts().isEmpty())
        val results = linkedMapOf<String, SyncLanUnitResult>()
        // A later report for the same id replaces the earlier value but keeps its first position
        // in the linked map.
        fun report(result: SyncLanUnitResult) {
            results[result.id] = result
            onProgress(result)
            // When either side is waiting on identity and the id maps to a history id, that
            // history is also reported. A local wait gives RECOMPARE without asking the peer;
            // otherwise the peer's READ status is used. A history that reads back COMMITTED is not
            // reported.
            if (result.remote == ItemStatus.PENDING_IDENTITY || result.local == ItemStatus.PENDING_IDENTITY) {
                PackUtils.historyIdFromUserId(result.id)?.let { historyId ->
                    val status = if (result.local == ItemStatus.PENDING_IDENTITY) {
                        ItemStatus.RECOMPARE
                    } else {
                        exchange(
                            SyncLanPacket(
                                Command.READ,
                                historyId,
                            ),
                        ).status!!
                    }
                    if (status != ItemStatus.COMMITTED) {
                        report(
                            SyncLanUnitResult(
                                historyId,
                                status,
                                null,
                            ),
                        )
                    }
                }
            }
        }

        // expectedHistoryVersions starts as the peer's planned tag for each history item, and each
        // commit in the first pass moves it forward.
        val peerHistory = plan.second.items.filterValues { it.kind == ItemKind.HISTORY }
        val expectedHistoryVersions = peerHistory.mapValues { it.value.tag }.toMutableMap()
        val changedHistoryIds = mutableSetOf<String>()
        // Units marked UNAVAILABLE and units outside planned are dropped.
        for (unit in plan.units.filter {
            it.action != ItemState.UNAVAILABLE && it.sessionId in planned
        }.sortedWith(
            compareBy<SyncLanDiff> {
                // Lower keys run first: other actions 0, FIRST 1, CONFLICT 2, SECOND 3, HISTORY 4,
                // non-MAIN role 5, PLAY 6, with ties broken by sessionId. The order of the checks
                // matters: a HISTORY unit with a non-MAIN role gets 5, and a PLAY unit always gets
                // 6.
                when {
                    it.kind == ItemKind.PLAY
                    -> 6
                    it.role != LibraryStore.Role.MAIN
                    -> 5
                    it.kind == ItemKind.HISTORY
                    -> 4
                    it.action == ItemState.SECOND
                    -> 3
                    it.action == ItemState.CONFLICT
                    -> 2
                    it.action == ItemState.FIRST
                    -> 1
                    else
                    -> 0
                }
            }.thenBy { it.sessionId },
        )) {
            val historyId = LibraryStore.historyKeyFromSave(unit.sessionId)
            // A save whose history is not among the peer's planned history items cannot be checked
            // against a known version, so it is sent back for recompare.
            if (historyId != null && expectedHistoryVersions[historyId] == null) {
                report(SyncLanUnitResult(unit.sessionId, ItemStatus.RECOMPARE, null))
                continue
            }
            // A local read that throws StateException marks the unit BLOCKED.
            val local = try {
                store.read(unit.sessionId)
            } catch (e: StateException) {
                report(SyncLanUnitResult(unit.sessionId, ItemStatus.BLOCKED, null))
                continue
            }
            // The local bytes must still hash to the planned first tag. A missing local item and a
            // missing planned first entry are both null, so they match.
            if ((local?.let(LibraryStore::sha256Truncated)) != unit.first?.tag) {
                report(SyncLanUnitResult(unit.sessionId, ItemStatus.RECOMPARE, null))
                continue
            }
            val peerRead = exchange(SyncLanPacket(Command.READ, unit.sessionId))
            if (peerRead.status != ItemStatus.COMMITTED) {
                report(SyncLanUnitResult(unit.sessionId, peerRead.status!!, null))
                continue
            }
            // Unlike a local mismatch, a peer mismatch aborts the whole run.
            if ((peerRead.bytes?.let(LibraryStore::sha256Truncated)) != unit.second?.tag) {
                throw IllegalArgumentException("peer snapshot differs from confirmed plan")
            }
            // The peer receives the local bytes and returns, in bytes, the merged result it
            // intends to keep.
            val peerApply = exchange(
                SyncLanPacket(
                    Command.APPLY,
                    unit.sessionId,
                    local,
                ),
            )
            if (peerApply.status != ItemStatus.COMMITTED) {
                report(SyncLanUnitResult(unit.sessionId, peerApply.status!!, null))
                continue
            }
            val peerBytes = peerRead.bytes
            val plannedMerged = peerApply.bytes
            // When one side has no play data, the other side's bytes fill both arguments of
            // mergePlay. A missing merge from the peer counts as a mismatch.
            if (unit.kind == ItemKind.PLAY) {
                val playMerged = plannedMerged != null && (peerBytes ?: local) != null &&
                    mergePlay((peerBytes ?: local)!!, (local ?: peerBytes)!!, plannedMerged)
                if (!playMerged) {
                    // 本地合并结果与对端给出的合并结果不一致时，留待重新比较
                    report(
                        SyncLanUnitResult(
                            unit.sessionId,
                            ItemStatus.COMMITTED,
                            ItemStatus.RECOMPARE,
                        ),
                    )
                    continue
                }
            }
            // Play and history units take the peer's merge as is, after the check above for play.
            // Saves are merged locally from the plan and both snapshots.
            val merged = if (unit.kind in listOf(ItemKind.PLAY, ItemKind.HISTORY)) {
                plannedMerged!!
            } else {
                SyncCodec.encodeMergedSave(
                    plan,
                    unit,
                    peerBytes,
                    local,
                    false,
                )!!
            }
            val historyVersion = historyId?.let { expectedHistoryVersions[it] }
            // Only a conflicting save keeps both decoded snapshots, peer first then local.
            val conflict = if (unit.kind == ItemKind.SAVE &&
                unit.action == ItemState.CONFLICT
            ) {
                listOf(
                    SyncCodec.decodeSave(peerBytes!!).snapshot,
                    SyncCodec.decodeSave(local!!).snapshot,
                )
            } else {
                null
            }
            // The planned local tag and the expected history version go to the store along with
            // the merged bytes.
            val applied = store.commit(
                unit.sessionId,
                unit.first?.tag,
                merged,
                conflict,
                historyVersion,
            )
            // The peer has already applied the merge, but a failed local commit skips the
            // acknowledgement and reports the local status.
            if (applied.status != ItemStatus.COMMITTED) {
                report(
                    SyncLanUnitResult(
                        unit.sessionId,
                        ItemStatus.COMMITTED,
                        applied.status,
                    ),
                )
                continue
            }
            // These two progress events go straight to onProgress and are not stored in results;
            // the report after the acknowledgement records the unit.
            onComplete()
            if (historyId != null) {
                onProgress(
                    SyncLanUnitResult(
                        historyId,
                        ItemStatus.RECOMPARE,
                        null,
                    ),
                )
            }
            onProgress(
                SyncLanUnitResult(
                    unit.sessionId,
                    ItemStatus.COMMITTED,
                    applied.status,
                ),
            )
            // 记录实际写入后的历史版本
            if (unit.kind == ItemKind.HISTORY) {
                // A later save of the same history is then checked against the version this commit
                // actually wrote, not the peer's planned tag.
                expectedHistoryVersions[unit.sessionId] =
                    LibraryStore.sha256Truncated(applied.bytes!!)
            }
            if (historyId != null) {
                expectedHistoryVersions[historyId] =
                    LibraryStore.sha256Truncated(applied.history!!)
            }
            val acknowledgement = exchange(
                SyncLanPacket(Command.ACKNOWLEDGE, unit.sessionId),
            ).status!!
            // The history id is added through store.queue rather than directly, and the second
            // pass below reads changedHistoryIds.
            if (unit.kind == ItemKind.SAVE) {
                // 登记存档所属的历史，随后单独同步
                store.queue.post {
                    if (historyId != null) {
                        changedHistoryIds += historyId
                    }
                }
            }
            report(
                SyncLanUnitResult(
                    unit.sessionId,
                    acknowledgement,
                    applied.status,
                ),
            )
        }

        // Second pass: each history touched by a save is pushed to the peer, but only if the local
        // copy still matches the version recorded in the first pass.
        for (sessionId in changedHistoryIds) {
            val local = store.read(sessionId)
            // The key is the full SHA-256 as lowercase hex, two characters per byte.
            val localHash = local?.let { bytes ->
                MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
            }
            if (localHash != expectedHistoryVersions[sessionId]) {
                report(
                    SyncLanUnitResult(sessionId, ItemStatus.RECOMPARE, null),
                )
                continue
            }
            // The peer receives the local history and returns the bytes to commit locally.
            val peerHistory = exchange(
                SyncLanPacket(
                    Command.HISTORY,
                    sessionId,
                    local,
                ),
            )
            if (peerHistory.status != ItemStatus.COMMITTED) {
                report(
                    SyncLanUnitResult(
                        sessionId,
                        peerHistory.status!!,
                        null,
                    ),
                )
                continue
            }
            val expected = expectedHistoryVersions[sessionId]
            val applied = store.commit(
                sessionId,
                expected,
                peerHistory.bytes!!,
                null,
                null,
            )
            if (applied.status == ItemStatus.COMMITTED) {
                onComplete()
            }
            val acknowledged = applied.status
            // The peer gets ACKNOWLEDGE only after a successful local commit; otherwise the remote
            // side is reported as COMMITTED with the local status.
            if (acknowledged == ItemStatus.COMMITTED) {
                val acknowledgement = exchange(
                    SyncLanPacket(Command.ACKNOWLEDGE, sessionId),
                )
                report(
                    SyncLanUnitResult(
                        sessionId,
                        acknowledgement.status!!,
                        acknowledged,
                    ),
                )
                continue
            }
            report(
                SyncLanUnitResult(
                    sessionId,
                    ItemStatus.COMMITTED,
                    acknowledged,
                ),
            )
        }
        // Results are listed in the order their ids were first reported.
        val batch = SyncLanBatchResult(
            results.values.toList(),
            SyncPlanner.remaining(plan).keys,
            SyncPlanner.remaining(plan),
            SyncPlanner.skipped(plan),
        )
        // END uses an empty id, and exchange requires the reply to echo it. Its body is JSON such
        // as {"complete":true}, taken from batch.isCommittable.
        exchange(
            SyncLanPacket(
                Command.END,
                "",
                JSONObject()
                    .put("complete", batch.isCommittable)
                    .toString()
                    .toByteArray(),
            ),
        )
        return batch
    }

    /**
     * Rebuilds the play merge from both snapshots and returns true only if its encoding matches,
     * byte for byte, the peer's merge with sessions sorted by id. Any exception, such as a decode
     * failure, gives false.
     */
    private fun mergePlay(
        peerService: ByteArray,
        local: ByteArray,
        plannedMerged: ByteArray,
    ): Boolean = try {
        val peerPlay = SyncCodec.decodePlay(peerService)
        val localPlay = SyncCodec.decodePlay(local)
        val interactivePlay = SyncCodec.decodePlay(plannedMerged)
        // The peer's sessions form the base; a local session is added if its id is new. When both
        // sides have the session, the peer's copy is kept with the longer of the two non-null
        // durations, or null if both are null.
        val interactiveSessions = peerPlay.sessions.associateBy {
            it.sessionId
        }.toMutableMap()
        localPlay.sessions.forEach { session ->
            val peer = interactiveSessions[session.sessionId]
            if (peer == null) {
                interactiveSessions[session.sessionId] = session
            } else {
                interactiveSessions[session.sessionId] = peer.copy(
                    playDurationMs = listOfNotNull(
                        peer.durationMs,
                        session.durationMs,
                    ).maxOrNull(),
                    // 对端记为“用户退出”或“加载失败”时保留对端的结束方式
                    endMethod = if (peer.endMethod in setOf("用户退出", "加载失败")) {
                        peer.endMethod
                    } else {
                        (session.endMethod ?: peer.endMethod)
                    },
                )
            }
        }
        // External play entries are keyed by device, cell, core and encoded sha1; entries only the
        // peer has are kept unchanged.
        val interactiveTimes = peerPlay.externalPlays.associateBy { play ->
            listOf(
                play.deviceId,
                play.cell,
                play.coreBase,
                FileNames.encode(play.sha1),
            )
        }.toMutableMap()
        localPlay.externalPlays.forEach { play ->
            val key = listOf(
                play.deviceId,
                play.cell,
                play.coreBase,
                FileNames.encode(play.sha1),
            )
            val peer = interactiveTimes[key]
            // A local entry replaces the keyed entry with the larger total time and the later
            // last-played time. For example, local 5000 ms against peer 8000 ms gives 8000, and an
            // entry only local has keeps its own time because the peer side counts as 0.
            interactiveTimes[key] = SyncExternalPlay(
                deviceId = play.deviceId,
                cell = play.cell,
                core = play.coreBase,
                sha1 = play.sha1,
                accumulatedMs = maxOf(
                    play.totalTimeMs,
                    peer?.totalTimeMs ?: 0L,
                ),
                lastPlayedAt = listOfNotNull(
                    play.lastPlayedAt,
                    peer?.lastPlayedAt,
                ).maxOrNull(),
            )
        }
        // Both lists are sorted so that map order cannot affect the bytes being compared.
        SyncCodec.encodePlay(
            SyncPlaySnapshot(
                interactiveSessions.values.sortedBy {
                    it.sessionId
                },
                interactiveTimes.values.sortedWith(
                    compareBy<SyncExternalPlay>(
                        { it.deviceId },
                        { it.cell },
                        { it.coreBase },
                        { FileNames.encode(it.sha1) },
                    ),
                ),
            ),
        ).contentEquals(SyncCodec.serializePlay(interactivePlay.copy(sessions = interactivePlay.sessions.sortedBy { it.sessionId })))
    } catch (e: Throwable) {
        false
    }
}
