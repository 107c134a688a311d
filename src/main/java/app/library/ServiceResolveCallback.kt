/*
 * Handles the answer to one NsdManager resolve request for the LanServiceDiscovery owner. It
 * changes owner state only under owner.lock and calls resolveNext after releasing the lock. The
 * token separates a current request from a stale one: stale failures are only logged, and stale
 * successes may still publish but never advance the queue. A current answer clears resolveBusy and
 * the pending resolveTimeout, then drops, retries or publishes through owner.trace.
 */
package app.library

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress

/** The NSD advertiser and discoverer under the name its callbacks use. */
typealias NsdAdvertiser = LanServiceDiscovery

// token 与 owner.resolveToken 不一致时，本回调属于已过期的解析请求
internal class ServiceResolveCallback(
    private val owner: NsdAdvertiser,
    private val token: Int
) : NsdManager.ResolveListener {

    /**
     * Decides LOST when seenServices held the name, and DROP for a null name, a closed owner, the
     * owner's own service or any code other than FAILURE_ALREADY_ACTIVE. Otherwise it retries
     * while attempts stay at most 2.
     */
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        var advance = false
        var decisionLabel: String
        synchronized(owner.lock) {
            if (token != owner.resolveToken) {
                owner.log("resolve fail stale token=$token code=$errorCode ${owner.stateSummary()}")
                // Returning inside synchronized leaves the whole method, so a stale failure
                // changes nothing and does not advance.
                return
            }
            owner.resolveBusy = false
            owner.handler?.removeCallbacks(owner.resolveTimeout)
            val name = serviceInfo.serviceName
            val decision = when {
                name != null && owner.seenServices.remove(name) -> {
                    owner.cache.remove(name)
                    ResolveDecision.LOST
                }
                name == null || owner.closed ||
                    NsdAdvertiser.isOwnService(owner, name) ||
                    errorCode != NsdManager.FAILURE_ALREADY_ACTIVE -> {
                    owner.cache.remove(name)
                    ResolveDecision.DROP
                }
                else -> {
                    // owner.cache counts retries per name: the third ALREADY_ACTIVE failure gives
                    // 3, which exceeds 2 and drops the name.
                    val attempts = owner.cache.getOrDefault(name, 0) + 1
                    if (attempts > 2) {
                        owner.cache.remove(name)
                        ResolveDecision.DROP
                    } else {
                        owner.cache[name] = attempts
                        owner.pendingServices.addLast(serviceInfo)
                        // Only a retry that lands in an empty queue posts pollTask, creating a
                        // main-looper Handler if needed, and returns RETRY_LATER so resolveNext
                        // waits for the poll. A longer queue gives RETRY_NOW.
                        if (owner.pendingServices.size == 1) {
                            (owner.handler ?: Handler(Looper.getMainLooper())
                                .also { owner.handler = it })
                                .post(owner.pollTask)
                            ResolveDecision.RETRY_LATER
                        } else {
                            ResolveDecision.RETRY_NOW
                        }
                    }
                }
            }
            decisionLabel = decision.label
            owner.log("resolve fail token=$token code=$errorCode decision=$decisionLabel ${owner.stateSummary()}")
            advance = decision !== ResolveDecision.RETRY_LATER
        }
        if (advance) {
            owner.resolveNext()
        }
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        var current: Boolean
        var stable: Boolean
        var published = false
        var ownName: String
        var summary: String
        var local: String?
        val nameEndpoint = synchronized(owner.lock) {
            current = token == owner.resolveToken
            // Only a current answer clears busy state, timeout and retry count; stability is
            // computed either way.
            if (current) {
                owner.resolveBusy = false
                owner.handler?.removeCallbacks(owner.resolveTimeout)
                owner.cache.remove(serviceInfo.serviceName)
            }
            stable = !owner.closed && !NsdAdvertiser.isOwnService(owner, serviceInfo.serviceName)
            val name = serviceInfo.serviceName.orEmpty()
            val localAtStart = owner.localHost
            val localEndpoint = LibraryStore.parseEndpoint(name)
            val localHint = localEndpoint?.let { LibraryStore.parseInetAddress(localAtStart) }
            // The endpoint taken from the name is kept only when localHost parses and shares its
            // local subnet.
            val endpoint = localEndpoint?.takeIf { localHint != null && LibraryStore.sameLocalSubnet(localHint, it.address) }
            ownName = owner.classifyHost(serviceInfo.serviceName)
            summary = owner.stateSummary()
            local = owner.localHost
            endpoint
        }
        // This path publishes even for a stale token, but only when readLabel yields a label.
        if (nameEndpoint != null && stable) {
            val label = NsdAdvertiser.readLabel(owner, serviceInfo)
            owner.log("resolve ok token=$token via=name publish=${if (label == null) 0 else 1} label=${if (label != null) 1 else 0} stale=${if (current) 0 else 1} $summary")
            label?.let {
                owner.trace(
                    serviceInfo.serviceName,
                    InetSocketAddress(nameEndpoint.address, nameEndpoint.port),
                    it
                )
            }
        } else if (current && stable) {
            val localInet = LibraryStore.parseInetAddress(local)
            // Fallback candidates are tried in order: the TXT attribute lan, the dotted address
            // from the SERVICE_NAME_PATTERN groups, then a host that is neither wildcard nor
            // loopback. The first one on the local subnet wins.
            val candidate = localInet?.let { legacy ->
                listOf(
                    "txt" to serviceInfo.attributes?.get("lan")?.toString(Charsets.UTF_8).let(LibraryStore::parseInetAddress),
                    "name" to serviceInfo.serviceName?.let { NsdAdvertiser.SERVICE_NAME_PATTERN.find(it) }?.groupValues?.drop(1)?.joinToString(".")?.let(LibraryStore::parseInetAddress),
                    "host" to serviceInfo.host?.takeUnless { it.isAnyLocalAddress || it.isLoopbackAddress }
                ).firstNotNullOfOrNull { (source, resolved) ->
                    resolved?.takeIf { LibraryStore.sameLocalSubnet(legacy, it) }?.let { it to source }
                }
            }
            val label = NsdAdvertiser.readLabel(owner, serviceInfo)
            // Without a label, the address text is used with any scope cut off, e.g. fe80::1%wlan0
            // becomes fe80::1.
            val labelValue = label ?: candidate?.first?.hostAddress?.substringBefore('%').orEmpty()
            // A port outside 1..65535, such as 0, blocks publishing.
            if (candidate != null && serviceInfo.port in 1..65535) published = true
            owner.log("resolve ok token=$token via=${candidate?.second ?: "none"} publish=$published label=${if (label != null) 1 else 0} stale=0 $summary")
            candidate?.takeIf { serviceInfo.port in 1..65535 }?.let {
                owner.trace(
                    serviceInfo.serviceName,
                    InetSocketAddress(it.first, serviceInfo.port),
                    labelValue
                )
            }
        } else if (current) {
            // Reached for a current answer from a closed owner or from the owner's own service,
            // which is only logged.
            owner.log("resolve ok token=$token publish=0 self=$ownName stale=0 $summary")
        }
        // A stale answer leaves advancing to the newer request.
        if (current) {
            owner.resolveNext()
        }
    }
}
