package app.library

import app.bridge.CallbackDispatcher
import app.bridge.DispatchFunction2
import app.bridge.PluginAction
import app.bridge.TaskRunner2
import app.lorbetix.EmuTask
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * One LAN pairing and sync session on an established link: PAIRING (both sides confirm the code),
 * REVIEW (manifests are swapped, the plan is shown and both sides lock the same plan digest),
 * TRANSFERRING (the side that dialed drives the units, the other answers) and a terminal phase.
 * States go to phaseCallbacks (the phase log, which publishes them in order).
 */
class PairingSession(
    val identity: SettlementManager,
    sessionState: SyncSession,
    private val sessionCallbacks: PluginAction,
    private val phaseCallbacks: CallbackDispatcher,
    private val deviceLabel: String,
    private val connectedStateMachine: ((String) -> Unit)?,
    private val logger: ((String) -> Unit)?,
    private val publish: SessionListener,
) : AutoCloseable {
    val context: SyncSession = sessionState

    /** Guards the posted actions and the review and transfer bookkeeping. */
    val lock = Any()

    /** Guards failure detection, so only one failure is recorded. */
    val stateLock = Any()

    @Volatile
    var state: SyncLanState = SyncLanState(SyncPhase.CONNECTING)
        private set

    @Volatile
    var peer: SyncConnection? = null
        private set

    @Volatile
    var closed = false
        private set

    @Volatile
    var active = false
        private set

    @Volatile
    var plan: SyncDiff? = null

    @Volatile
    var planLocked = false

    /** Set to confirm a wrong code on purpose (debug), which the peer must refuse. */
    @Volatile
    var forceMismatch = false

    val stopped = AtomicBoolean(false)
    val failed = AtomicBoolean(false)
    val failure = AtomicReference<Exception?>(null)
    val pairingLatch = CountDownLatch(1)
    val resolutions = LinkedHashMap<String, SyncLanUnitResult>()
    val completedItems = LinkedHashMap<String, SyncLanUnitResult>()

    /** Completes when the session thread has ended. */
    var result: CompletableFuture<Void?>? = null
        private set

    /** A link silent for this long fails the session. */
    val timeoutMillis = 30_000L

    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val transferStarted = AtomicBoolean(false)
    private var peerManifest: SyncLanManifest? = null
    private var initiator = false

    // The review step's names (lan_choose): the plan under review, the link it is sent on, and
    // publishing the changed state.
    var review: SyncDiff?
        get() = plan
        set(value) { plan = value }

    val channel: SyncConnection?
        get() = peer

    fun setState(next: SyncLanState) = publishState(next)

    /** Starts the session thread on a link that LanSyncSession chose. */
    fun start(socket: SSLSocket, protocol: SyncConnection, reused: Boolean) {
        check(result == null)
        peer = protocol
        initiator = protocol.initiator
        note("session start initiator=$initiator reused=$reused peer=${protocol.peerId}")
        val done = CompletableFuture<Void?>()
        result = done
        val thread = Thread({
            try {
                EmuTask(this, protocol, protocol.initiator, 4).run()
            } finally {
                done.complete(null)
            }
        }, "lan-session")
        thread.isDaemon = true
        thread.start()
    }

    /** The session thread's body: pairing, review, then transfer. */
    fun runSession(connection: SyncConnection, role: Boolean) {
        val registry = identity.cache as PeerRegistry
        val remembered = registry.labels.getString(connection.peerId, null) == connection.fingerprint
        publishState(
            SyncLanState(
                SyncPhase.PAIRING,
                peerId = connection.peerId,
                pairingCode = connection.expectedCode,
                remembered = remembered,
                selfName = deviceLabel,
                peerName = connection.deviceName.ifBlank { null },
            ),
        )
        // A remembered peer is confirmed without asking.
        if (remembered) post(PairingCallback(this, 1))
        val code = String(connection.readSyncMessage(1, 64), Charsets.US_ASCII)
        if (code != connection.expectedCode) throw IOException("pairing confirmation mismatch")
        connection.peerVerified = true
        while (!pairingLatch.await(200, TimeUnit.MILLISECONDS)) {
            if (stopped.get() || closed) return
        }
        check(connection.isReady())
        // Both codes are confirmed now, whichever came first, so the pairing is remembered.
        if (!remembered) connection.storePairing()

        // Manifests are swapped; the dialing side's manifest is always the plan's first.
        val sent = encodeManifest(context.buildPlan(null, null).manifest)
        connection.writeFrame(sent, 2)
        // The plan holds this side's manifest as the peer reads it, so both sides build the same plan.
        val local = SyncStateParser(sent, 1).invoke() as SyncLanManifest
        val incoming = Ref.ObjectRef<Any?>()
        val (kind, body) = connection.readControlMessage()
        if (kind != 2) throw IOException("manifest expected")
        incoming.element = SyncStateParser(body, 1).invoke()
        context.verifyPeerManifest(incoming.element as SyncLanManifest)
        SyncTask(this, 2, incoming).invoke()
        peerManifest = incoming.element as SyncLanManifest
        // While both sides review, heartbeats keep the link alive and a silent peer times out
        // (only when both manifests offer review heartbeats).
        if (local.reviewHeartbeat && peerManifest!!.reviewHeartbeat) {
            connection.heartbeatEnabled = true
            active = true
            schedule(ConnectionTask(connection, this), HEARTBEAT_MS)
            schedule(ConnectionTask(this, connection), CHECK_MS)
        }
        val localRef = Ref.ObjectRef<Any?>().also { it.element = local }
        val diff = (if (role) buildPlan(localRef, incoming) else buildPlan(incoming, localRef)) as SyncDiff
        synchronized(lock) {
            plan = diff
            publishState(
                state.copy(
                    phase = SyncPhase.REVIEW,
                    plan = diff,
                    problems = diff.problems,
                    awaitingPeer = false,
                    firstName = if (role) deviceLabel else connection.deviceName,
                    secondName = if (role) connection.deviceName else deviceLabel,
                ),
            )
        }

        // Review: the peer's choices (kind 2) and plan digest (kind 3) arrive until both sides
        // locked the same plan.
        while (!connection.isVerified()) {
            val (controlKind, bytes) = connection.readControlMessage()
            synchronized(lock) {
                when (controlKind) {
                    2 -> {
                        val choice = JSONObject(String(bytes, Charsets.UTF_8))
                        val next = plan!!.withChoice(choice.getString("unit"), choice.getString("selected"))
                        plan = next
                        publishState(state.copy(plan = next))
                    }
                    3 -> {
                        val sent = connection.sentDigest
                        if (sent == null) connection.receivedDigest = bytes else connection.setPeerHash(bytes)
                        // The peer locked its plan after this side: acknowledge (kind 5) so its review read ends too.
                        if (connection.isVerified()) connection.writeFrame(bytes, 5)
                    }
                }
            }
        }
        beginTransfer()
        if (initiator) transfer(connection) else serve(connection)
    }

    /** Moves to TRANSFERRING once the plan is locked on both sides (only the first call counts). */
    fun beginTransfer() {
        val connection = peer ?: return
        if (!planLocked || !connection.isVerified() || !transferStarted.compareAndSet(false, true)) return
        // Transfer frames are plain requests and replies: no heartbeats or silence checks.
        connection.heartbeatEnabled = false
        active = false
        publishState(state.copy(phase = SyncPhase.TRANSFERRING, awaitingPeer = false, progressDone = 0, progressTotal = plan?.units?.count { it.action != ItemState.UNAVAILABLE } ?: 0))
    }

    private fun transfer(connection: SyncConnection) {
        val diff = plan!!
        val planned = diff.units.filter { it.action != ItemState.UNAVAILABLE }.map { it.sessionId }.toSet()
        @Suppress("UNCHECKED_CAST")
        val batch = app.cheats.SyncSession(
            diff,
            context,
            DispatchFunction2(23, connection) as (SyncLanPacket) -> SyncLanPacket,
            { sessionCallbacks.invoke() },
            DispatchFunction2(24, this) as (SyncLanUnitResult) -> Unit,
        ).sync(planned)
        finish(batch)
    }

    private fun serve(connection: SyncConnection) {
        val diff = plan!!
        val required = diff.units.filter { it.action != ItemState.UNAVAILABLE }.map { it.sessionId }.toSet()
        // Both sides hold the plan with the dialing side first; answering reads it from this side.
        val local = SyncDiff(diff.second, diff.first, diff.units.mapNotNull { unit -> unit.selectedDevice?.let { unit.sessionId to it } }.toMap())
        val answering = SyncPlanState(local, context, required)
        while (true) {
            val packet = decodeSyncPacket(connection.readSyncMessage(4, 33619968))
            val reply = SyncTask(packet, 1, answering).invoke() as SyncLanPacket
            connection.writeFrame(reply.encode(), 4)
            if (reply.status != null) {
                synchronized(lock) {
                    val unit = SyncLanUnitResult(reply.id, reply.status, reply.status)
                    if (reply.id.isNotEmpty()) resolutions[reply.id] = unit
                }
            }
            if (packet.operation == SyncOperationCode.END) break
        }
        // The dialing side's END tells whether its batch was complete; needsSync weighs it with this side's units.
        finish(SyncLanBatchResult(resolutions.values.toList(), SyncPlanner.remaining(diff).keys, SyncPlanner.remaining(diff), SyncPlanner.skipped(diff)), !answering.needsSync())
    }

    private fun finish(batch: SyncLanBatchResult, complete: Boolean = batch.isCommittable) {
        val phase = if (complete) SyncPhase.COMPLETE else SyncPhase.PARTIAL
        publishState(withDiff(state, batch.units).copy(phase = phase, result = batch))
        peer?.sendClose()
    }

    /** The state with progress counted from the unit results so far. */
    fun withDiff(current: SyncLanState, outcomes: List<SyncLanUnitResult>): SyncLanState =
        current.copy(
            progressDone = outcomes.count { it.remote == ItemStatus.COMMITTED && it.local == ItemStatus.COMMITTED },
            progressTotal = current.plan?.units?.count { it.action != ItemState.UNAVAILABLE } ?: outcomes.size,
        )

    /**
     * Publishes a new state through the phase log, which keeps the order and merges repeated
     * states of one phase.
     */
    fun publishState(next: SyncLanState) {
        state = next
        if (closed) return
        phaseCallbacks.invoke(next)
    }

    /** Runs an action on the session's executor under the session lock (TaskRunner2 kind 17). */
    fun post(action: () -> Any?) {
        try {
            executor.execute(TaskRunner2(this, 17, action))
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // A closed session takes no more actions.
        }
    }

    /** Records the first failure and ends the session in FAILED. */
    fun fail(error: Exception) {
        synchronized(stateLock) {
            if (failure.get() == null) failure.set(error)
            failed.set(true)
        }
        if (state.phase in LanSyncSession.terminalStates) return
        note("session fail error=${error.javaClass.simpleName}")
        publishState(
            state.copy(
                phase = SyncPhase.FAILED,
                error = error.javaClass.simpleName,
                reason = SyncPlanner.classifyFailure(error),
            ),
        )
        abort()
    }

    /** Called when the session thread ends: a peer that left before the end is PEER_ENDED. */
    fun onPeerClosed() {
        active = false
        if (state.phase !in LanSyncSession.terminalStates && !stopped.get()) {
            publishState(state.copy(phase = SyncPhase.PEER_ENDED))
        }
        abort()
    }

    /** Closes the link and stops the executor without telling the peer. */
    fun abort() {
        stopped.set(true)
        active = false
        pairingLatch.countDown()
        try {
            peer?.close()
        } catch (e: IOException) {
        }
        executor.shutdownNow()
    }

    /** Tells the peer the session ends, then aborts after a short grace (TaskRunner2 kind 16). */
    fun shutdown() {
        stopped.set(true)
        try {
            // The fallback aborts anyway if the close task can't run in time.
            val fallback: ScheduledFuture<*> = executor.schedule({ abort() }, CLOSE_GRACE_MS, TimeUnit.MILLISECONDS)
            executor.execute(TaskRunner2(this, 16, fallback))
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            abort()
        }
    }

    /** Replaced by a session on another link: ends like shutdown without publishing. */
    fun supersede() {
        closed = true
        shutdown()
    }

    override fun close() {
        closed = true
        shutdown()
    }

    private fun schedule(task: Runnable, periodMs: Long) {
        executor.scheduleWithFixedDelay(task, periodMs, periodMs, TimeUnit.MILLISECONDS)
    }

    private fun note(message: String) {
        (logger ?: connectedStateMachine)?.invoke(message)
    }

    companion object {
        private const val HEARTBEAT_MS = 5_000L
        private const val CHECK_MS = 1_000L
        private const val CLOSE_GRACE_MS = 2_000L

        /** The plan from two manifests held in refs: the first one's device is the plan's first. */
        @JvmStatic
        fun buildPlan(first: Ref.ObjectRef<*>, second: Ref.ObjectRef<*>): Any =
            SyncDiff(first.element as SyncLanManifest, second.element as SyncLanManifest, emptyMap())

        /**
         * The review state for [diff]: it becomes the session's plan (kept in [ref]) and is
         * published unless the same plan is already shown and [force] is not set.
         */
        @JvmStatic
        fun buildPreview(session: PairingSession, connection: SyncConnection, force: Boolean, ref: Ref.ObjectRef<*>, diff: SyncDiff): Any {
            @Suppress("UNCHECKED_CAST")
            val holder = ref as Ref.ObjectRef<Any?>
            val unchanged = holder.element === diff
            holder.element = diff
            session.plan = diff
            val next = session.state.copy(plan = diff, problems = diff.problems, awaitingPeer = !connection.isVerified() && session.planLocked)
            if (force || !unchanged) session.publishState(next)
            return next
        }

        /** The manifest as SyncStateParser reads it (protocol 1); retention previews are not sent. */
        fun encodeManifest(manifest: SyncLanManifest): ByteArray {
            val units = JSONArray()
            for ((id, stamp) in manifest.items.toSortedMap()) {
                val value = stamp.value
                units.put(
                    JSONObject().put("id", id).put(
                        "stamp",
                        JSONObject().put("kind", stamp.kind.name).put("tag", stamp.tag).put(
                            "value",
                            if (value == null) JSONObject.NULL else JSONObject()
                                .put("content", value.contentHash ?: JSONObject.NULL)
                                .put("revision", JSONObject(value.revision.counters)),
                        ),
                    ),
                )
            }
            val problems = JSONArray()
            for ((id, reason) in manifest.problems.toSortedMap()) problems.put(JSONObject().put("id", id).put("reason", reason))
            return JSONObject()
                .put("protocol", 1)
                .put("device", manifest.deviceId)
                .put("units", units)
                .put("problems", problems)
                .put("orphanSaves", manifest.orphanSaves)
                .put("orphanRoms", JSONArray(manifest.orphanRoms.sorted()))
                .put("historyTimes", manifest.historyTimes)
                .put("reviewHeartbeat", manifest.reviewHeartbeat)
                .put("retentionSupported", false)
                .put("typedContent", manifest.typedContent)
                .put("profileSaves", manifest.profileSaves)
                .toString().toByteArray(Charsets.UTF_8)
        }
    }
}

/** The pairing session as the review step (lan_choose) names it. */
typealias ReviewController = PairingSession

/** Runs a sync task under the store's gate, as locking the plan does (PairingCallback mode 0). */
internal fun SaveManager.submit(task: () -> Any?) {
    runTask(task)
}
