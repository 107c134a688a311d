/*
 * Handles NsdManager registration callbacks for one NsdAdvertiser and writes their outcome into
 * that advertiser's shared flags under service.lock. Each callback first checks that this listener
 * is still the advertiser's current registration and returns at once if not. Follow-up calls such
 * as unregister, sink and releaseRegistration run after the lock is released and are driven by
 * flags captured inside it. Re-registration after an unregister is the exception and runs inside
 * its own synchronized block.
 */
package app.library

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class ServiceRegistrationListener(
    val service: NsdAdvertiser,
    val notifyWhenHidden: Boolean,
) : NsdManager.RegistrationListener {
    override fun onServiceRegistered(nsdServiceInfo: NsdServiceInfo) {
        var notifyHidden = false
        synchronized(service.lock) {
            if (service.registration !== this) return
            // An empty service name is treated as no name, so localName becomes null and the
            // stored service info keeps its name.
            val serverName = nsdServiceInfo.serviceName?.takeIf { it.isNotEmpty() }
            service.localName = serverName
            if (serverName != null) service.serviceInfo?.serviceName = serverName
            // Pending entries that the advertiser recognises as its own name are dropped once
            // registration succeeds.
            service.pendingServices.removeAll { service.isOwnService(it.serviceName) }
            service.advertising = true
            service.log("registered ${service.stateSummary()}")
            // A registration that lands after close, or while advertising is disabled with
            // notifyWhenHidden set, is withdrawn straight away.
            if (service.closed || (notifyWhenHidden && !service.enabled)) notifyHidden = true
        }
        if (notifyHidden) service.unregister()
    }

    override fun onRegistrationFailed(nsdServiceInfo: NsdServiceInfo, errorCode: Int) {
        var notify = false
        synchronized(service.lock) {
            if (service.registration !== this) return
            service.advertising = false
            service.registering = false
            service.registration = null
            service.resolving = false
            // Failures are reported to the sink only while the advertiser is open and enabled.
            if (!service.closed && service.enabled) notify = true
            service.log("register fail code=$errorCode notify=$notify ${service.stateSummary()}")
        }
        if (notify) service.sink("advertise", errorCode)
    }

    override fun onServiceUnregistered(nsdServiceInfo: NsdServiceInfo) {
        var registerError: Exception? = null
        var reannounce: NsdServiceInfo? = null
        synchronized(service.lock) {
            if (service.registration !== this) return
            service.advertising = false
            service.registering = false
            service.unregistering = false
            service.registration = null
            // A pending resolve on an open advertiser means the same service info is registered
            // again once the old registration is gone.
            reannounce = if (service.resolving && !service.closed) service.serviceInfo else null
            service.resolving = false
            service.log("unregistered ${service.stateSummary()}")
        }
        val registered = reannounce ?: return
        synchronized(service.lock) {
            registerError =
                try {
                    service.register(
                        registered,
                        true,
                    )
                    null
                } catch (e: Exception) {
                    e
                }
        }
        // Re-registration that fails with an exception is reported to the sink as "advertise" with
        // code 0, since no NSD error code exists.
        val error = registerError ?: return
        service.log("reannounce register fail error=${error.javaClass.simpleName} ${service.stateSummary()}")
        var notify = false
        synchronized(service.lock) {
            if (!service.closed && service.enabled) notify = true
        }
        if (notify) service.sink("advertise", 0)
    }

    override fun onUnregistrationFailed(nsdServiceInfo: NsdServiceInfo, errorCode: Int) {
        var notify = false
        synchronized(service.lock) {
            if (service.registration !== this) return
            service.unregistering = false
            // Unregistration failed, so the service is still advertised and is marked released.
            service.advertising = true
            service.released = true
            service.resolving = false
            if (!service.closed && service.enabled) notify = true
        }
        if (notify) {
            service.sink("unadvertise", errorCode)
        } else {
            // When no failure is reported, the registration is handed back to the advertiser to
            // release.
            service.releaseRegistration()
        }
    }
}
