package app.library

import java.util.concurrent.TimeUnit

/** Start, end and close bookkeeping of sessions, all under one lock. */
class SessionRegistry(val closes: PeerRegistry) {
    val lock = Any()
    var currentOwner: TickCount? = null
    private val confirmedKeys = HashSet<String>()
    private val sessionCallbacks = HashMap<String, PathRefCounter>()
    internal val closeSlot: HashMap<String, PathRefCounter> get() = sessionCallbacks

    var pendingSessions: SettlementManager? = null
    private val startedServices = HashSet<String>()
    private val inFlightKeys = HashSet<String>()
    var generation = 0L

    fun startService(launch: BuiltinLaunch, backend: WebDavClient): LaunchOutcome {
        val sessionKey = launch.sessionId
        val request = Ready3(
            sessionKey = sessionKey,
            payload = Builtin(launch),
            capabilities = setOf(Capability.EXIT_RESULT),
            kind = SkinConfig.BUILTIN,
        )
        synchronized(lock) {
            // The key is recorded under the lock before dispatch, so a concurrent start with the
            // same session id returns START_FAILED.
            if (sessionKey in startedServices) {
                return LaunchOutcome(false, FailReason.START_FAILED, sessionKey, null)
            }
            // Only added here, so a failed dispatch still blocks a later start with the same id.
            startedServices.add(sessionKey)
        }
        // Dispatched outside the lock so a slow backend does not hold up other registry calls.
        return when (val result = backend.dispatchQuery(request)) {
            is StartedEvent -> LaunchOutcome(true, null, result.sessionKey, result.payload)
            is Failure -> {
                LaunchOutcome(false, result.reason, sessionKey, null)
            }
        }
    }

    /** Releases the session's callback; unless [keep] is set, it is dropped and its pending settlement runs. */
    fun endSession(sessionKey: String, keep: Boolean) {
        synchronized(lock) {
            // With keep set the callback stays registered; otherwise it is removed so it is
            // released once.
            val callback = if (keep) sessionCallbacks[sessionKey] else sessionCallbacks.remove(sessionKey)
            callback
        }?.release(keep)
        val ps = pendingSessions
        if (ps != null && !keep) {
            // Removing under keyStore's lock means only one caller gets the settlement, so it runs
            // at most once.
            val settle = synchronized(ps.keyStore) { (ps.cache as MutableMap<*, *>).remove(sessionKey) }
            (settle as (() -> Any?)?)?.invoke()
        }
    }

    /**
     * Runs [body] unless the owner changed (WrongOwner) or the key is in flight or confirmed (Duplicate).
     * A successful run confirms the key; a failed run after an owner change reports WrongOwner.
     */
    fun guardedRun(ownerCheck: TickCount?, key: String?, body: () -> Boolean): SyncUtils {
        synchronized(lock) {
            if (ownerCheck != null && ownerCheck != currentOwner) return WrongOwner
            if (key != null && (key in confirmedKeys || key in inFlightKeys)) return Duplicate
            // Marked in flight before body runs, so a concurrent call with the same key gets
            // Duplicate.
            if (key != null) inFlightKeys.add(key)
        }
        val success = try { body() } catch (t: Throwable) {
            // A throwing body frees the key for retry and is never confirmed.
            if (key != null) synchronized(lock) { inFlightKeys.remove(key) }
            throw t
        }
        return synchronized(lock) {
            val staleByClear = ownerCheck != null && ownerCheck != currentOwner
            if (key != null) {
                if (success) confirmedKeys.add(key)
                inFlightKeys.remove(key)
            }
            // A failed run reports WrongOwner only if the owner changed while body ran.
            if (success || !staleByClear) Proceed else WrongOwner
        }
    }

    companion object {
        /**
         * Runs [prepare], waits up to 3 seconds for a pending close, then runs [confirm]
         * only when [shouldConfirm] agrees.
         */
        @JvmStatic
        fun awaitClose(
            registry: SessionRegistry,
            prepare: () -> Unit,
            shouldConfirm: () -> Boolean,
            confirm: () -> Unit,
        ): SyncUtils {
            prepare()
            try {
                val closes = registry.closes
                val future = closes.pendingClose
                if (future != null) {
                    // A timeout, interruption or failure of the close lands in the catch, leaves
                    // pendingClose set, and skips confirm.
                    future.get(3000L, TimeUnit.MILLISECONDS)
                    closes.pendingClose = null
                }
            } catch (e: Exception) {
                return CloseUnconfirmed(e)
            }
            // shouldConfirm is asked only after the wait, so it sees the state after the close.
            return if (!shouldConfirm()) {
                CloseSkipped
            } else {
                confirm()
                CloseConfirmed
            }
        }
    }
}
