/*
 * Runs one LAN sync round. Sockets are accepted and their greetings are read. A plain announcement
 * is recorded as a discovered peer; anything else is upgraded to TLS with a client certificate and
 * a handshake. At most one inbound and one outbound link are kept, and a pairing session is
 * started on one of them. Links, pending sockets, the active session and the discovery
 * registration are changed under `lock`, while `closed`, `listenDone` and the published state are
 * volatile fields read without it. Control runs admitSocket, AcceptTask, acceptGreeting, openLink,
 * resolveLinks, startSession, then maybeSettle. Every status goes out through publish, which also
 * caches it for the no-argument publish().
 */
package app.library

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import app.bridge.DispatchFunction as DiscoveryCallback
import app.bridge.NamedThreadFactory
import app.bridge.PluginAction
import app.bridge.CallbackDispatcher as SessionBinding
import app.bridge.SocketConnector
import app.library.SyncUnit2 as RestoreUnit
import app.splash.SplashCallback
import app.lorbetix.LambdaAdapter as DiscoveryListener
import app.lorbetix.EmuTask as SessionTask
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * After close() nothing more reaches the publisher, and admitSocket closes every new socket
 * straight away.
 */
class LanSyncSession internal constructor(
  val context: Context,
  val identityStore: SaveManager,
  val sessionCallbacks: PluginAction,
  internal val publisher: SplashCallback,
) : AutoCloseable {

  val lock = Any()

  /**
   * Runs the work given to submitTask on up to three threads. releaseResources shuts it down, and
   * after that every submission is rejected.
   */
  val acceptor = Executors.newFixedThreadPool(
    3,
    NamedThreadFactory(9)
  )

  /**
   * With a SynchronousQueue nothing waits in line. A fifth greeting arriving while four are being
   * handled is rejected, and admitSocket then closes that socket. Idle threads, core ones
   * included, end after 30 seconds.
   */
  val connectionPool = ThreadPoolExecutor(
    4, 4,
    30L, TimeUnit.SECONDS,
    SynchronousQueue(),
    NamedThreadFactory(10)
  ).apply { allowCoreThreadTimeOut(true) }

  /**
   * Accepted sockets whose handshake has not yet produced a link.
   */
  val pendingSockets = linkedSetOf<Socket>()

  /**
   * Runs its tasks one at a time in submission order. It is shut down together with the other two
   * executors.
   */
  val serialExecutor = Executors.newSingleThreadExecutor(
    NamedThreadFactory(11)
  )

  /**
   * When this is empty, startAdvertising leaves the "label" attribute off the advertised service.
   */
  val deviceLabel: String = Build.MODEL ?: ""

  /**
   * Each instance takes the next value of the shared counter, so the first session in a process
   * gets 1. It appears in every diagnostics line, which keeps the log lines of different rounds
   * apart.
   */
  val roundId: Int = roundCounter.incrementAndGet()

  /**
   * Discovered peers. acceptGreeting updates it under `lock`, and discoveryToJson lists it in
   * registry order.
   */
  val peerRegistry = PeerRegistry(LinkedHashMap<String, PeerEntry>())

  /**
   * stopListening and releaseResources mark this gate closed under its own lock. They then close
   * any connection it holds, outside that lock.
   */
  val acceptGate = SocketConnector()

  /**
   * Holds the JSON of the last publish so that publish() can send it again from any thread.
   * close() overwrites it with a CLOSED state that is never sent.
   */
  @Volatile
  var stateJson: String = JSONObject().put("phase", "IDLE").toString()

  @Volatile
  var phaseName: String = "IDLE"

  var outboundLinked = false
  var restarting = false
  /**
   * Passed into every new SyncSession that startSession creates.
   */
  var debugGame: Pair<String, Long>? = null
  /**
   * Holds an error class name and a reason, such as the key_changed entry that openLink records.
   * discoveryToJson reports it as "error" and "reason".
   */
  var lastError: Pair<String, String>? = null
  /**
   * startSession returns without doing anything while this is null.
   */
  var tlsIdentity: SettlementManager? = null
  /**
   * Only openLink installs a link here, and only into an empty slot. resolveLinks, link and
   * restartSession clear these slots.
   */
  var inboundLink: SocketSession? = null
  var outboundLink: SocketSession? = null
  /**
   * Holds whichever of inboundLink or outboundLink the current session runs on. releaseResources
   * never closes this link's protocol directly.
   */
  var activeLink: SocketSession? = null

  /**
   * close() and failOpen set this before releaseResources runs. Every later publish then returns
   * early.
   */
  @Volatile
  @JvmField
  var closed = false

  /**
   * Once true, admitSocket closes new sockets and openLink throws away finished handshakes.
   */
  @Volatile
  var listenDone = false

  /**
   * resolvePeerAddress reads this. discoveryToJson reports it only when it is set.
   */
  @Volatile
  var remoteHost: String? = null

  /**
   * diagnostics reports bound=true only when remoteHost is set and this port lies in 1..65535.
   */
  @Volatile
  var remotePort: Int = 0

  /**
   * Taken out under `lock` and closed outside it, so a second teardown finds null and skips the
   * close.
   */
  var serverSocket: ServerSocket? = null
  /**
   * startAdvertising creates this on first use. stopListening and releaseResources clear it and
   * close it.
   */
  var nsdRegistration: LanServiceDiscovery? = null

  /**
   * Released only while it is held. A RuntimeException thrown by release is ignored.
   */
  @Volatile
  var multicastLock: WifiManager.MulticastLock? = null

  /**
   * While this is set, greetings no longer update discovery and startSession refuses a second
   * session.
   */
  var activeSession: PairingSession? = null

  // The sync page's state as the plug-in drives it: open, being left, an outbound connect in
  // flight (outboundBlocked) or linked (outboundLink), and the debug flags.
  @Volatile
  var pageOpen = false

  @Volatile
  var leaving = false

  /**
   * Reads and writes outboundBlocked.
   */
  var connecting: Boolean
    get() = outboundBlocked
    set(value) { outboundBlocked = value }

  /**
   * Reads outboundLink.
   */
  val pendingConnection: SocketSession?
    get() = outboundLink

  /**
   * Copied into each session when it starts, so a change applies only to sessions started later.
   */
  @Volatile
  var forceMismatch = false

  // The discovery error callback's names: the registration it belongs to, the error shown, and
  // publishing a status.
  val connection: LanServiceDiscovery?
    get() = nsdRegistration

  /**
   * Reads lastError.
   */
  val failure: Pair<String, String>?
    get() = lastError

  /**
   * Goes through publish(o), so it also replaces the cached stateJson and phaseName.
   */
  fun emitStatus(o: JSONObject) = publish(o)

  /** The identity store under the plug-in's name for it. */
  val catalog: SaveManager
    get() = identityStore
  var restartPending = false
  var startTime = 0L
  var attempts = 0
  /**
   * True while an outbound connect is in flight. A finished outbound handshake clears it. While it
   * is set, maybeSettle keeps listening and restartSession returns true.
   */
  var outboundBlocked = false
  /**
   * Set when an inbound link arrives while there is either no outbound link or an outbound link to
   * the same peer.
   */
  var inboundSettled = false

  /**
   * Checks and registers the socket under `lock`, so it cannot slip past a close that is running
   * at the same time.
   */
  fun admitSocket(socket: Socket, siteId: WebDavClient, identity: SettlementManager) {
    synchronized(lock) {
      if (closed || listenDone) {
        socket.close()
        return
      }
      // The socket is recorded before it is scheduled. If closePendingSockets closes it during the
      // handshake, openLink will no longer find it and drops the result.
      pendingSockets.add(socket)
      try {
        connectionPool.execute(AcceptTask(this, socket, siteId, identity))
      } catch (ignored: RejectedExecutionException) {
        // The pool is full or shut down. destroySocket removes the socket from pendingSockets and
        // closes it.
        destroySocket(socket)
      }
    }
  }

  /**
   * Runs on a connectionPool thread. It finishes by either closing the socket or handing a TLS
   * socket to openLink.
   */
  fun acceptGreeting(socket: Socket, identity: SettlementManager) {
    // A greeting that cannot be read is handled as Outcome.NONE and goes through the same checks
    // as any other greeting.
    val peer = try { GreetingReader.read(socket) } catch (ignored: Exception) { Outcome.NONE }
    val port = peer.port
    // A greeting that carries a port counts as a discovery announcement. The socket is closed in
    // every case, even when nothing is recorded.
    if (port != null) {
      // A plain greeting only announces a peer for discovery.
      val a = socket.inetAddress
      val g = peer.label
      synchronized(lock) {
        // Discovery is updated only while no session runs and remoteHost resolves to an address.
        if (!closed && activeSession == null) {
          val peerAddr = resolvePeerAddress()
          if (peerAddr != null) {
            val w = peerRegistry.discover(a, port, peerAddr, System.currentTimeMillis(), g)
            logDebug("greet received result=" + w.map + " peers=" + peerRegistry.toPeerInfos().size)
            // The discovery list is published again only when the registry result has `enabled`
            // set.
            if (w.enabled) {
              publish(discoveryToJson())
            }
          }
        }
      }
      destroySocket(socket)
      return
    }
    if (!peer.accepted) {
      destroySocket(socket)
      return
    }
    // The server side requires a client certificate. When the reader returned leftover prefix
    // bytes, the socket is first wrapped in PrefixedSocket together with them.
    val tls = try {
      val prefix = peer.prefix
      val raw = if (prefix == null) socket else PrefixedSocket(socket, prefix)
      // Passing autoClose=true means closing the SSL socket also closes the socket under it.
      val sslSocket = identity.createSslContext().socketFactory.createSocket(
        raw, raw.inetAddress.hostAddress, raw.port, true,
      ) as SSLSocket
      sslSocket.keepAlive = true
      sslSocket.useClientMode = false
      sslSocket.needClientAuth = true
      sslSocket
    } catch (ignored: Exception) {
      // If the TLS setup fails, only the raw socket is closed.
      try { socket.close() } catch (ignored2: IOException) {}
      return
    }
    // The raw socket is passed as well, so that openLink can check it is still listed in
    // pendingSockets.
    openLink(tls, identity, true, socket)
  }

  /**
   * Gets or creates the registration under the session lock, then configures and registers it
   * under the service's own lock. Calling it while the service is stopped or disposed, with a port
   * outside 1..65535, or with a wildcard or loopback address throws instead.
   */
  fun startAdvertising(u: Int, address: InetAddress) {
    val service: LanServiceDiscovery = synchronized(lock) {
      if (closed) return
      nsdRegistration ?: createDiscovery().also { nsdRegistration = it }
    }
    val label = deviceLabel
    val hostAddress = checkNotNull(address.hostAddress)
    // Removes an IPv6 zone suffix, so "fe80::1%wlan0" becomes "fe80::1".
    val lanAddress = hostAddress.substringBefore('%')
    synchronized(service.lock) {
      check(!service.stopped && !service.disposed)
      require(u in 1..<65536)
      require(!address.isAnyLocalAddress && !address.isLoopbackAddress)
      service.lanAddress = lanAddress
      service.port = u
      service.log("advertise request " + service.describe())
      val info = NsdServiceInfo()
      // The service name is built from the port and the address without its zone suffix.
      info.serviceName = LibraryStore.serviceName(u, lanAddress)
      info.serviceType = "_rallezo-sync._tcp."
      info.port = u
      info.setAttribute("lan", lanAddress)
      if (label.isNotEmpty()) {
        info.setAttribute("label", label)
      }
      service.serviceInfo = info
      service.register(info, false)
    }
  }

  /**
   * `closed` is set first so that nothing published during teardown reaches the publisher. The
   * CLOSED state that follows is only cached, because publish returns once `closed` is set.
   */
  override fun close() {
    closed = true
    releaseResources()
    stateJson = JSONObject().put("phase", "CLOSED").toString()
    phaseName = "CLOSED"
  }

  /**
   * Starts a session only on a link that is still the current inbound or outbound one, and only
   * while no session runs and a TLS identity is present.
   */
  fun startSession(l: SocketSession) {
    synchronized(lock) {
      if (closed || activeSession != null || l !== inboundLink && l !== outboundLink) return
      val id = tlsIdentity ?: return
      // Callbacks built before the session reach it through this ref. The ref is filled in before
      // start is called.
      val ref = Ref.ObjectRef<PairingSession>()
      val phases = PhaseLog(SessionFunction(this, 2), SessionBinding(this, 6, ref))
      phases.register(SessionFunction(this, 0))
      val session = PairingSession(
        identity = id,
        sessionState = SyncSession(identityStore, debugGame),
        sessionCallbacks = sessionCallbacks,
        phaseCallbacks = SessionBinding(this, 7, phases),
        deviceLabel = deviceLabel,
        connectedStateMachine = if (isDebuggable()) ::logDebug else null,
        logger = if (isDebuggable()) ::logDebug else null,
        publish = SessionListener(this, 1),
      )
      ref.element = session
      session.forceMismatch = forceMismatch
      activeSession = session
      activeLink = l
      // The session starts while `lock` is held, so resolveLinks cannot see a state where
      // activeSession is set but the session has not started.
      session.start(l.socket, l.protocol, l.reused)
      val service = nsdRegistration
      if (service != null) {
        synchronized(service.lock) {
          service.closed = false
          service.discovering = false
          // Releases the advertised registration only when both its `released` and `advertising`
          // flags are set.
          if (service.released && service.advertising) service.releaseRegistration()
        }
      }
    }
    // Called after `lock` is released, because maybeSettle takes the lock itself.
    maybeSettle()
  }

  /**
   * Returns null when no host is set or when InetAddress.getByName throws for the name.
   */
  fun resolvePeerAddress(): InetAddress? {
    val host = remoteHost ?: return null
    return runCatching { InetAddress.getByName(host) }.getOrNull()
  }

  /**
   * Takes a snapshot of the sockets and clears the set under `lock`. The closes then run outside
   * the lock, and an IOException from any of them is ignored.
   */
  fun closePendingSockets() {
    val s = synchronized(lock) {
      val list = pendingSockets.toList()
      pendingSockets.clear()
      list
    }
    s.forEach { try { it.close() } catch (ignored: IOException) {} }
  }

  /**
   * Full teardown, in this order: the listen gate, the server socket, pending sockets, the spare
   * links, the active session, discovery, the multicast lock and the executors. Each step ignores
   * its own close errors, so a later step still runs when an earlier one fails.
   */
  fun releaseResources() {
    listenDone = true
    logDebug("resources close")
    val gate = acceptGate
    val connection = synchronized(gate.lock) {
      gate.closed = true
      gate.connection
    }
    if (connection != null) {
      try { (connection as Socket).close() } catch (ignored: IOException) {}
    }
    val round = synchronized(lock) {
      val active = activeSession
      val link = activeLink
      // Example: when the session runs on inboundLink, only outboundLink's protocol is closed
      // here. The inbound link is reached only through closing the session.
      val links = listOfNotNull(inboundLink, outboundLink).filter { it !== link }
      inboundLink = null
      outboundLink = null
      val acceptSocket = serverSocket
      serverSocket = null
      Pair(acceptSocket, Pair(active, links))
    }
    try {
      round.first?.close()
    } catch (ignored: IOException) {
    }
    closePendingSockets()
    for (link in round.second.second) {
      try { link.protocol.close() } catch (ignored: IOException) {}
    }
    try {
      round.second.first?.close()
    } catch (ignored: Exception) {
    }
    val adapter = synchronized(lock) {
      val svc = nsdRegistration
      nsdRegistration = null
      svc
    }
    adapter?.close()
    val ref = multicastLock
    if (ref != null) {
      multicastLock = null
      try {
        if (ref.isHeld) ref.release()
      } catch (ignored: RuntimeException) {
      }
    }
    // shutdownNow interrupts running tasks. Any later submitTask is rejected, and failOpen then
    // returns early because `closed` is already set.
    acceptor.shutdownNow()
    connectionPool.shutdownNow()
    serialExecutor.shutdownNow()
  }

  fun isDebuggable() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

  /**
   * The ref is filled in after the service is built, so the callbacks passed to its constructor
   * can reach it.
   */
  fun createDiscovery(): LanServiceDiscovery {
    val ref = Ref.ObjectRef<LanServiceDiscovery>()
    val manager = context.getSystemService(NsdManager::class.java)
    val service = LanServiceDiscovery(
      manager,
      DiscoveryCallback(this, 2, ref),
      DiscoveryListener(this, 2, ref),
      if (isDebuggable()) SessionListener(this, 2) else null,
    )
    ref.element = service
    return service
  }

  /**
   * Called with `lock` held from resolveLinks. It always clears the target's inbound or outbound
   * slot. A link that is not the active one has its protocol closed and null is returned. The
   * active link is detached together with its session: CONNECTING is published and the session is
   * returned so the caller can shut it down.
   */
  fun link(target: SocketSession): PairingSession? {
    if (inboundLink === target) inboundLink = null
    if (outboundLink === target) outboundLink = null
    if (activeLink !== target) {
      try { target.protocol.close() } catch (ignored: IOException) {}
      return null
    }
    val pairing = activeSession
    activeLink = null
    activeSession = null
    publish(stateToJson(SyncLanState(SyncPhase.CONNECTING)))
    return pairing
  }

  /**
   * Drops redundant links and tells the caller which link to start a session on
   * and which old session to shut down.
   */
  fun resolveLinks(): LinkPair<SocketSession?, PairingSession?> {
    // Step one: when the two links lead to different peers, the link whose peer differs from the
    // active link's peer (or, with no active link, the outbound peer) is detached. If both are
    // detached, the outbound session wins as `retired`.
    val inbound = inboundLink
    val outbound = outboundLink
    var retired: PairingSession? = null
    if (inbound != null && outbound != null && inbound.protocol.peerId != outbound.protocol.peerId) {
      // Links to two different peers: keep only the one to the active (or outbound) peer.
      val keptPeer = activeLink?.protocol?.peerId ?: outbound.protocol.peerId
      if (inboundLink?.protocol?.peerId != keptPeer) {
        retired = inboundLink?.let { link(it) }
      }
      if (outboundLink?.protocol?.peerId != keptPeer) {
        val session = outboundLink?.let { link(it) }
        if (session != null) retired = session
      }
    }
    val first = inboundLink
    val second = outboundLink
    if (first != null && second != null && first.protocol.peerId == second.protocol.peerId) {
      // Step two: both links lead to the same peer. Example: with a local id "a1" and a peer id
      // "b2", "a1" < "b2", so this side keeps its outbound link. The peer compares "b2" > "a1" and
      // keeps its inbound link, which is the same connection.
      val localId = identityStore.localId()
      val peerId = first.protocol.peerId
      // Both sides dialed each other: the lower device id keeps its outbound link.
      val direction = if (localId < peerId) "outbound" else "inbound"
      val kept = if (direction == "outbound") second else first
      val dropped = if (kept === first) second else first
      val session = activeSession
      return if (session != null && activeLink !== kept) {
        val sessionPhase = session.state.phase
        // A session still in PAIRING or CONNECTING on the dropped link is given up, and the kept
        // link becomes the next link to start. A session further along keeps its link, and the
        // kept link is closed instead.
        if (activeLink === dropped && (sessionPhase == SyncPhase.PAIRING || sessionPhase == SyncPhase.CONNECTING)) {
          LinkPair(kept, link(dropped) ?: retired)
        } else {
          LinkPair(null, link(kept) ?: retired)
        }
      } else {
        // With no session, the kept link is started. When the session already runs on the kept
        // link, only the dropped link is detached.
        LinkPair(if (session == null) kept else null, link(dropped) ?: retired)
      }
    }
    if (activeSession != null) {
      return LinkPair(null, retired)
    }
    // With no session running, the outbound link is preferred when both links remain.
    return LinkPair(second ?: first, retired)
  }

  /**
   * Builds the plug-in's view of a SyncLanState. Fields appear depending on the phase. Example:
   * PAIRING adds pairingCode and awaitingPeer. PEER_ENDED leaves out both reason and error.
   * Progress is included only for ResultJson.activeStates.
   */
  fun stateToJson(state: SyncLanState): JSONObject {
    val sourceNames = SessionFunction(this, 1)
    val phase = state.phase
    val j = JSONObject()
      .put("phase", phase.name)
      .put("peer", state.peerId ?: JSONObject.NULL)
    if (phase == SyncPhase.PAIRING) {
      j.put("pairingCode", state.pairingCode ?: JSONObject.NULL)
    }
    if (phase == SyncPhase.PAIRING || phase == SyncPhase.REVIEW) {
      j.put("awaitingPeer", state.awaitingPeer)
    }
    val reason = state.reason
    if (reason != null && phase != SyncPhase.PEER_ENDED) {
      j.put("reason", reason)
    }
    // failedUnitId appears only for the reason quick_save_unfinished, and only in FAILED or
    // PARTIAL.
    if (reason == "quick_save_unfinished") {
      val failedUnitId = state.failedUnitId
      if (failedUnitId != null && phase in setOf(SyncPhase.FAILED, SyncPhase.PARTIAL)) {
        j.put("failedUnitId", failedUnitId)
      }
    }
    val progressDone = state.progressDone
    val progressTotal = state.progressTotal
    if (progressDone != null && progressTotal != null && phase in ResultJson.activeStates) {
      j.put("progressDone", progressDone)
        .put("progressTotal", progressTotal)
    }
    j.put("remembered", state.remembered)
    if (phase != SyncPhase.PEER_ENDED) j.put("error", state.error ?: JSONObject.NULL)
    j.put("selfName", state.selfName ?: JSONObject.NULL)
      .put("peerName", state.peerName ?: JSONObject.NULL)
      .put("firstName", state.firstName ?: JSONObject.NULL)
      .put("secondName", state.secondName ?: JSONObject.NULL)
      .put("problems", JSONObject(state.problems))
    val historyLosses = JSONArray()
    val plan = state.plan
    if (plan != null) {
      val first = plan.first
      val second = plan.second
      for (device in listOf(first.deviceId, second.deviceId)) {
        for (entry in PackUtils2.mergePlanEntries(plan, device)) {
          // Entry names have the form save:unitKey:kind:… Example: with a unit whose key is "k",
          // "s1:k:auto:x" gives the save "s1" and the kind "auto". If no retention key or unit
          // matches, `first` throws NoSuchElementException.
          val save = entry.name.substringBefore(':')
          val key = (first.retention.keys + second.retention.keys)
            .first { it.substringBefore(':') == save }
          val unit = RestoreUnit.entries.first {
            entry.name.startsWith(save + ":" + PackUtils2.unitKey(it) + ":")
          }
          val kind = entry.name.removePrefix(save + ":" + PackUtils2.unitKey(unit) + ":").substringBefore(':')
          val source = entry.source
          val lossJson = JSONObject()
            .put("device", device)
            .put("name", entry.name)
            .put("source", source ?: JSONObject.NULL)
            .put("unitId", LibraryStore.saveKey(save, key.substringAfter(':').toLong(), unit, null))
            .put("historyKind", kind)
            .put("progress", unit == RestoreUnit.PROGRESS)
            .put("sourceName", (if (source != null) sourceNames.invoke(source) as String? else null) ?: "")
            .put("writtenAt", entry.writtenAt ?: JSONObject.NULL)
          historyLosses.put(lossJson)
        }
      }
    }
    j.put("historyLosses", historyLosses)
    val pending = JSONObject()
    if (plan != null) {
      for ((id, action) in SyncPlanner.collectPlanStates(plan)) pending.put(id, action.name)
    }
    j.put("pendingReasons", pending)
    val units = JSONArray()
    val planUnits = plan?.units
    if (plan != null && planUnits != null) {
      for (planUnit in planUnits) {
        val selected = planUnit.selectedDevice
        val o = JSONObject().put("id", planUnit.sessionId)
          .put("kind", planUnit.kind.name).put("action", planUnit.action.name)
          .put("selected", selected ?: JSONObject.NULL)
        val first = plan.first
        // Added only when both plan sides have orphanSaves. The choice of side depends on enum
        // ordinals, so reordering the constants of the unit kind or action enums changes this
        // result.
        if (first.orphanSaves && plan.second.orphanSaves) {
          val firstId = first.deviceId
          val firstSide = planUnit.first
          var side = planUnit.second
          val orphan = when (planUnit.kind.ordinal) {
            0 -> {
              when (planUnit.action.ordinal) {
                1 -> side = firstSide
                2 -> {}
                4 -> if (selected == firstId) side = firstSide
                else -> side = null
              }
              side?.value?.contentHash != null
            }
            // For kind ordinal 3 with differing tags, the first side is used when it belongs to
            // the peer. The unit counts as orphaned when that side's tag is not this device's own
            // id.
            3 -> if (firstSide?.tag == side?.tag) {
              false
            } else {
              if (firstId == state.peerId) side = firstSide
              side?.tag != SyncPlanner.ownDeviceId
            }
            else -> false
          }
          o.put("orphanContent", orphan)
        }
        // Both sides of a conflict are included only when state.sides has an entry for the unit.
        if (planUnit.action == ItemState.CONFLICT) {
          val sides = state.sides[planUnit.sessionId]
          if (sides != null) {
            o.put("firstSide", ResultJson.toJson(sides.first))
              .put("secondSide", ResultJson.toJson(sides.second))
          }
        }
        units.put(o)
      }
    }
    j.put("units", units)
    j.put("first", plan?.first?.deviceId ?: JSONObject.NULL)
    j.put("second", plan?.second?.deviceId ?: JSONObject.NULL)
    val results = JSONArray()
    val result = state.result
    if (result != null) {
      for (entry in result.units) {
        results.put(JSONObject().put("id", entry.id).put("remote", entry.remote.name)
          .put("local", entry.local?.name ?: JSONObject.NULL))
      }
    }
    j.put("results", results)
      .put("unavailable", JSONArray((result?.unavailable ?: emptySet()).toList()))
    return j
  }

  /**
   * Publishes FAILED with the exception's class name and its classified reason. The finally block
   * tears down even if publishing throws. Once `closed` is set, a second call does nothing.
   */
  fun failOpen(e: Exception) {
    if (closed) return
    logDebug("open fail error=" + e.javaClass.simpleName)
    try {
      publish(JSONObject()
        .put("phase", "FAILED")
        .put("error", e.javaClass.simpleName)
        .put("reason", SyncPlanner.classifyFailure(e)))
    } finally {
      closed = true
      releaseResources()
    }
  }

  /**
   * A failed handshake always closes the socket. For outbound links the failure is rethrown to the
   * caller. For inbound links it is swallowed, and only a key_changed failure is recorded and
   * shown, and only while idle.
   */
  fun openLink(socket: SSLSocket, identity: SettlementManager, inbound: Boolean, raw: Socket) {
    val protocol = try {
      LibraryStore.openHandshake(socket, identity, inbound, deviceLabel, raw)
    } catch (e: Exception) {
      try { socket.close() } catch (ignored: IOException) {}
      if (!inbound) throw e
      if (SyncPlanner.classifyFailure(e) == "key_changed") {
        synchronized(lock) {
          if (!closed && activeSession == null) {
            lastError = Pair(e.javaClass.simpleName, "key_changed")
            publish(discoveryToJson())
          }
        }
      }
      return
    }
    // The new link is installed only when the session is open, still listening, the slot for its
    // direction is empty, and its raw socket is still pending. In every other case the protocol is
    // closed and the result discarded.
    val plan = synchronized(lock) {
      if (!inbound) {
        // Cleared for any finished outbound handshake, including one whose link is then discarded.
        outboundBlocked = false
      }
      val existing = if (inbound) inboundLink else outboundLink
      if (!closed && !listenDone && existing == null && pendingSockets.contains(raw)) {
        val link = SocketSession(socket, protocol, inbound)
        pendingSockets.remove(raw)
        if (inbound) {
          inboundLink = link
          val outboundPeer = outboundLink?.protocol?.peerId
          if (outboundPeer == null || outboundPeer == protocol.peerId) {
            inboundSettled = true
          }
        } else {
          outboundLink = link
          outboundLinked = true
        }
        resolveLinks()
      } else {
        try { protocol.close() } catch (ignored: IOException) {}
        null
      }
    }
    if (plan == null) {
      maybeSettle()
      return
    }
    // Shutting down the retired session and starting the next link both happen after `lock` is
    // released.
    plan.retired?.shutdown()
    val next = plan.next
    if (next != null) {
      startSession(next)
    } else {
      maybeSettle()
    }
  }

  /**
   * Stops listening once a session runs and no further link is expected.
   */
  fun maybeSettle() {
    // Example: a session is running, no outbound connect is pending, and either no outbound link
    // was ever made or the inbound link is settled. Then listening stops.
    val settle = synchronized(lock) {
      activeSession != null && !outboundBlocked && (!outboundLinked || inboundSettled)
    }
    if (settle) {
      stopListening()
    }
  }

  /** Records the page phase (for example "open") without publishing it. */
  fun setPhase(phase: String) {
    phaseName = phase
  }

  /** Hands the current state to the publisher again. */
  fun publish() {
    // Sends the cached state as it is, without rebuilding it.
    if (closed) return
    publisher.invoke(phaseName, stateJson)
  }

  fun logDebug(message: String) {
    // Does nothing unless the app is debuggable. A RuntimeException thrown while logging is
    // ignored.
    if (!isDebuggable()) return
    try {
      Log.i(LOG_TAG, message + " " + diagnostics())
    } catch (ignored: RuntimeException) {
    }
  }

  /**
   * A peer with no label is listed under its address. "address" and "port" appear only while
   * remoteHost is set.
   */
  fun discoveryToJson(): JSONObject {
    val arr = JSONArray()
    for (peer in peerRegistry.toPeerInfos()) {
      arr.put(JSONObject()
        .put("name", peer.name).put("address", peer.address).put("port", peer.port)
        .put("label", peer.label ?: peer.address))
    }
    val j = JSONObject().put("phase", "DISCOVERING").put("peers", arr)
    val host = remoteHost
    if (host != null) {
      j.put("address", host).put("port", remotePort)
    }
    val error = lastError
    if (error != null) {
      val (errorName, reason) = error
      j.put("error", errorName).put("reason", reason)
    }
    return j
  }

  /**
   * The phase and JSON are cached before the publisher is called. A payload with no "phase" caches
   * the empty string as phaseName.
   */
  fun publish(o: JSONObject) {
    if (closed) return
    val p = o.optString("phase")
    val s = o.toString()
    stateJson = s
    phaseName = p
    val peers = o.optJSONArray("peers")
    logDebug("publish phase=" + p + " peers=" + (peers?.length() ?: 0))
    publisher.invoke(p, s)
  }

  /**
   * Returns false when no other link is present and no outbound connect is in flight. Example: the
   * session runs on inboundLink, outboundLink is null and outboundBlocked is false, so the result
   * is false. Otherwise the active link and session are detached from their slots and CONNECTING
   * is published.
   */
  fun restartSession(): Boolean {
    if (closed) return false
    val active = activeLink
    val inbound = inboundLink
    if (inbound == null || inbound === active) {
      val outbound = outboundLink
      if ((outbound == null || outbound === active) && !outboundBlocked) {
        return false
      }
    }
    if (inbound === active) inboundLink = null
    if (outboundLink === active) outboundLink = null
    activeLink = null
    activeSession = null
    publish(stateToJson(SyncLanState(SyncPhase.CONNECTING)))
    return true
  }

  /**
   * Closes the socket only if it was still pending, so a socket that openLink has already taken is
   * left alone.
   */
  fun destroySocket(t: Socket) {
    val pending = synchronized(lock) { pendingSockets.remove(t) }
    if (pending) {
      try { t.close() } catch (ignored: IOException) {}
    }
  }

  /**
   * Stops accepting and stops discovery. Unlike releaseResources, it leaves the links, the
   * session, the multicast lock and the executors running.
   */
  fun stopListening() {
    listenDone = true
    logDebug("listen settle")
    val gate = acceptGate
    val connection = synchronized(gate.lock) {
      gate.closed = true
      gate.connection
    }
    if (connection != null) {
      try { (connection as Socket).close() } catch (ignored: IOException) {}
    }
    val socket = synchronized(lock) {
      val server = serverSocket
      serverSocket = null
      server
    }
    if (socket != null) {
      try { socket.close() } catch (ignored: IOException) {}
    }
    closePendingSockets()
    val adapter = synchronized(lock) {
      val svc = nsdRegistration
      nsdRegistration = null
      svc
    }
    adapter?.close()
  }

  /**
   * If the acceptor rejects the task, a terminal task fails the whole round through failOpen,
   * unless the round is already closed. A rejected non-terminal task is dropped.
   */
  fun submitTask(terminal: Boolean, work: () -> Unit) {
    try {
      acceptor.execute(SessionTask(this, work, terminal, 3))
    } catch (e: RejectedExecutionException) {
      if (terminal && !closed) {
        failOpen(e)
      }
    }
  }

  /** The diagnostics line that the discovery logger appends. */
  fun trace(): String = diagnostics()

  /**
   * Example output for a new first round: "round=1 lock=false bound=false ended=false
   * listenDone=false".
   */
  fun diagnostics(): String {
    val lock = multicastLock
    val round = roundId
    val held = lock != null && lock.isHeld
    val bound = remoteHost != null && remotePort in 1..<65536
    return "round=$round lock=$held bound=$bound ended=$closed listenDone=$listenDone"
  }

  companion object {
    private const val LOG_TAG = "PmLan"

    /**
     * Shared by every instance in the process, which gives each round its own roundId.
     */
    val roundCounter = AtomicInteger()

    val terminalStates: Set<SyncPhase> = setOf(
      SyncPhase.COMPLETE, SyncPhase.PARTIAL, SyncPhase.FAILED,
      SyncPhase.PEER_ENDED, SyncPhase.CLOSED,
    )

    /**
     * The same phases as their name strings, for comparing with the phase strings that get
     * published.
     */
    val terminalStateNames: Set<String> = terminalStates.map { it.name }.toSet()

    /** Phases in which no sync runs: before discovery, discovering, and the terminal ones. */
    val idlePhases: Set<String> = setOf("IDLE", "open", "DISCOVERING") + terminalStateNames
  }
}

/**
 * Callbacks of a LanSyncSession picked by kind: 1 publishes a pairing session's state, 2 is the
 * NSD discovery logger, which reads the session's trace through [server].
 */
class SessionListener(@JvmField val server: LanSyncSession, private val kind: Int) : (Any?) -> Unit {
    /**
     * Kind 1 expects a SyncLanState and every other kind expects a String. A payload of another
     * type throws ClassCastException.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            1 -> server.publish(server.stateToJson(p1 as SyncLanState))
            else -> server.logDebug(p1 as String)
        }
    }
}

/** Reads the greeting of one accepted socket on the connection pool. */
class AcceptTask(
  private val session: LanSyncSession,
  private val socket: Socket,
  private val siteId: WebDavClient,
  private val identity: SettlementManager,
) : Runnable {
  /**
   * The greeting read, the TLS setup and the handshake all run on this pool thread. They hold one
   * of its four slots until acceptGreeting returns.
   */
  override fun run() {
    session.acceptGreeting(socket, identity)
  }
}
