package app.library

import android.content.SharedPreferences
import app.bridge.BridgeThunk
import app.bridge.PluginAction
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadPoolExecutor
import app.library.PreferenceChangeListener as SyncAction

class SyncSession2 internal constructor(
	db: LibraryDatabase,
	savesRoot: File,
	private val lock: Any,
	private val loggedInCheck: () -> Boolean,
	onSaveChanged: BridgeThunk,
	internal val userState: WebDavClient,
	private val prefs: SharedPreferences,
	executor: ThreadPoolExecutor,
	private val onDone: () -> Unit,
	private val canSync: () -> Any?
) : AutoCloseable {
	@Volatile
	internal var lastSeen = 0L
	/**
	 * Saves are available while logged in; the active session is what onSaveChanged reports.
	 */
	internal val transport = SaveManager(db, savesRoot, lock, { loggedInCheck() }, { onSaveChanged() as String? })
	/**
	 * Scheduled and retry callbacks do nothing after close or stop, or when logged out.
	 */
	internal val scheduler = JobScheduler(BoundedExecutor(executor, this), {
		if (!closed && !stopping && loggedInCheck()) requestSync(SyncTrigger.RETRY)
	}, {
		if (!closed && !stopping && loggedInCheck()) requestSync(SyncTrigger.SCHEDULED)
	})

	private val doneFuture = CompletableFuture<Void>()

	@Volatile
	private var closed = false

	@Volatile
	private var stopping = false
	private val prefsListener = SyncAction(this)

	init {
		prefs.registerOnSharedPreferenceChangeListener(prefsListener)
		scheduler.dispatch = { _: Any? -> syncRound() }
	}

	/**
	 * One batch: the save history of every ROM whose saves the library holds is merged with the
	 * server's copy and uploaded; the batch is COMPLETE only when every history is SAME or UPLOADED.
	 */
	private fun syncRound(): SyncOutcome {
		val address = userState.getAddress() ?: return SyncOutcome.COMPLETE
		val client = userState.loadCredentials() ?: return SyncOutcome.COMPLETE
		val stopped = StoppedCheck(this, address, 0)
		val round = WebDavClient(client, transport)
		val statuses = transport.getEntries().values.flatten().distinctBy { it.base }.map { copy ->
			round.syncHistory(hexToBytes(copy.base), copy.size) { stopped() == true }.status
		}
		return if (statuses.all { it == RoundStatus.SAME || it == RoundStatus.UPLOADED }) SyncOutcome.COMPLETE else SyncOutcome.FAILED
	}

	internal fun startSync(manual: Boolean) {
		synchronized(lock) {
			if (closed || stopping || !loggedInCheck()) return
			// A manual start sets immediate, which makes requestSync run at once.
			synchronized(scheduler) { scheduler.immediate = manual }
			requestSync(if (manual) SyncTrigger.MANUAL else SyncTrigger.APP_OPEN)
		}
	}

	internal fun stop(): CompletableFuture<Void> = synchronized(lock) {
		stopping = true
		synchronized(scheduler) { scheduler.immediate = false }
		scheduler.cancelScheduled()
		// While a run is still scheduled, doneFuture is not completed here.
		finishIfStopped()
		doneFuture
	}

	internal fun finishIfStopped() = synchronized(lock) {
		if (stopping && !synchronized(scheduler) { scheduler.scheduled }) finishSession()
	}

	internal fun refreshLastSeen() = synchronized(lock) {
		// The users generation is bumped only when no sync was queued but an address is still set.
		if (!closed && !stopping && loggedInCheck() && !requestSync(SyncTrigger.LOCAL_USER_CHANGE) && userState.getAddress() != null) {
			lastSeen = userState.incrementUsersGeneration()
		}
	}

	/** Whether the app is in the foreground; guarded by itself. */
	internal val presence = Presence()

	internal class Presence {
		@JvmField var foreground = false
	}

	/** The app came to the foreground or left it; coming back asks for an app-open sync. */
	internal fun setActive(active: Boolean) {
		synchronized(presence) { presence.foreground = active }
		if (active) startSync(false)
	}

	/** A synced setting changed locally, which is a local user-data change like any other. */
	internal fun settingsChanged() = refreshLastSeen()

	/** True once the session stopped syncing for [address]. */
	internal fun stopped(address: String): Boolean = shouldSync(this, address)

	override fun close() {
		synchronized(lock) {
			closed = true
			scheduler.cancelScheduled()
			finishSession()
		}
	}

	private fun requestSync(reason: SyncTrigger): Boolean {
		// Without an address, scheduled work is cancelled and nothing is queued.
		userState.getAddress() ?: run {
			scheduler.cancelScheduled()
			return false
		}
		val automatic = userState.isAutomatic()
		val reconnectPending = (userState.store as SharedPreferences).getBoolean("users-pending", false)
		synchronized(scheduler) {
			scheduler.enabled = true
			scheduler.automatic = automatic
			if (reconnectPending) scheduler.pendingTriggers.add(SyncTrigger.RECONNECTED)
		}
		synchronized(scheduler) {
			// When not automatic, only MANUAL requests or an already scheduled run get through.
			if (!scheduler.enabled || !scheduler.automatic && reason != SyncTrigger.MANUAL && !scheduler.scheduled) return false
			// Throws ArithmeticException on overflow instead of wrapping.
			scheduler.requestCount = Math.addExact(scheduler.requestCount, 1L)
			scheduler.pendingTriggers.add(reason)
			scheduler.onPendingChanged(true)
			// Saves and manual requests run right away instead of waiting for the schedule.
			if (!scheduler.scheduled && (scheduler.immediate ||
						reason in setOf(SyncTrigger.SAVED_BACKGROUND, SyncTrigger.SAVED_EXIT, SyncTrigger.MANUAL))) {
				scheduler.runNow()
			}
		}
		return true
	}

	private fun finishSession() {
		// Guarded by doneFuture, so the listener is removed and onDone runs at most once.
		if (doneFuture.isDone) return
		closed = true
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
		onDone()
		doneFuture.complete(null)
	}

	companion object {
		/**
		 * True once closed, after the address changes, or on logout while not stopping.
		 */
		internal fun shouldSync(session: SyncSession2, address: String) = session.closed ||
				session.userState.getAddress() != address ||
				synchronized(session.lock) { !session.stopping && !session.loggedInCheck() }
	}
}
