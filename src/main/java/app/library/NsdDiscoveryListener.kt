/*
 * Handles NsdManager discovery callbacks for the owning LanServiceDiscovery. Every change to the
 * owner's shared state happens under owner.lock. Calls out to stopServiceDiscovery, trace,
 * resolveNext and sink happen only after that lock is released. Found services of the expected
 * type that are not the device's own are queued in pendingServices for resolveNext. Lost services
 * are dequeued, uncached and recorded in seenServices. Once owner.closed is set, trace and sink
 * are no longer called.
 */
package app.library

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetSocketAddress

class NsdDiscoveryListener(private val owner: LanServiceDiscovery) : NsdManager.DiscoveryListener {
    /**
     * A start that arrives after close is undone at once by clearing the flag and stopping
     * discovery.
     */
    override fun onDiscoveryStarted(serviceType: String): Unit { val stop = synchronized(owner.lock) { owner.discovering = true; owner.log("discover started ${owner.stateSummary()}"); owner.closed }; if (stop) { synchronized(owner.lock) { owner.discovering = false }; owner.nsdManager.stopServiceDiscovery(owner.discoveryListener) } }
    override fun onDiscoveryStopped(serviceType: String) { synchronized(owner.lock) { owner.discovering = false; owner.log("discover stopped ${owner.stateSummary()}") } }
    override fun onServiceFound(info: NsdServiceInfo): Unit {
        val resolved = synchronized(owner.lock) {
            // Types are compared without trailing dots, since they may be reported with or without
            // one.
            val sameType = info.serviceType.trimEnd('.') == "_rallezo-sync._tcp.".trimEnd('.')
            val selfState = owner.classifyHost(info.serviceName)
            val own = selfState == "registered" || selfState == "address"
            val labeled = LanServiceDiscovery.SERVICE_NAME_PATTERN.containsMatchIn(info.serviceName.orEmpty())
            // A name matching SERVICE_NAME_PATTERN gets a hint endpoint only if it parses and
            // shares a subnet with localHost. Otherwise the next line drops it. Unlabeled names
            // are queued without a hint.
            val fallback = if (own || !labeled) null else owner.localHost.let { host -> LibraryStore.parseEndpoint(info.serviceName.orEmpty())?.takeIf { endpoint -> LibraryStore.parseInetAddress(host)?.let { LibraryStore.sameSubnet(it, endpoint.address) } == true } }
            val drop = labeled && !own && fallback == null
            val accepted = !owner.closed && sameType && !own && !drop
            if (accepted) { owner.seenServices.remove(info.serviceName); owner.pendingServices.addLast(info) }
            owner.log("found typeOk=$sameType self=$selfState queued=$accepted hint=${if (fallback != null) 1 else 0} reject=${if (drop) 1 else 0} pending=${owner.pendingServices.size} ${owner.stateSummary()}")
            // A hint is handed out only for an accepted service, so a dropped or closed case never
            // reaches trace.
            fallback.takeIf { accepted }
        }
        // substringAfter returns the text after '%' when present and the whole address otherwise.
        resolved?.let { owner.trace(info.serviceName, InetSocketAddress(it.address, it.port), it.address.hostAddress?.substringAfter('%').orEmpty()) }
        owner.resolveNext()
    }
    override fun onServiceLost(info: NsdServiceInfo): Unit { val notify = synchronized(owner.lock) { owner.pendingServices.removeAll { it.serviceName == info.serviceName }; owner.cache.remove(info.serviceName); info.serviceName?.takeIf { it.isNotEmpty() }?.let(owner.seenServices::add); (!owner.closed && !LanServiceDiscovery.isOwnService(owner, info.serviceName)).also { owner.log("lost self=${owner.classifyHost(info.serviceName)} notify=$it ${owner.stateSummary()}") } }; if (notify) { owner.trace(info.serviceName, null, null) } }
    /**
     * A failed start also clears discoverRequested, so it is not treated as still wanted.
     */
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { val stopped = synchronized(owner.lock) { owner.discovering = false; owner.discoverRequested = false; owner.closed.also { owner.log("discover fail code=$errorCode notify=${!it} ${owner.stateSummary()}") } }; if (!stopped) { owner.sink("discover", errorCode) } }
    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { val stopped = synchronized(owner.lock) { owner.closed.also { owner.log("discover stop-fail code=$errorCode notify=${!it} ${owner.stateSummary()}") } }; if (!stopped) { owner.sink("stop-discover", errorCode) } }
}
