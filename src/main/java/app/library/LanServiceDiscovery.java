/*
 * Wraps Android's NsdManager to advertise a registration, browse for "_rallezo-sync._tcp."
 * services and resolve the services it finds one at a time. All state flags are read and written
 * under lock. Discovered services queue in pendingServices, and resolveNext takes them off one by
 * one. Each resolve is guarded by a 3-second resolveTimeout, and both resolveNext and that timeout
 * raise resolveToken. close clears the queue, cancels both posted tasks, then unregisters and
 * stops discovery if those were active.
 */
package app.library;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.bridge.DispatchFunction;
import app.lorbetix.LambdaAdapter;
import app.lorbetix.ResolvedHost;
import kotlin.Pair;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class LanServiceDiscovery implements AutoCloseable {
    /**
     * Matches the fixed prefix followed by four hyphen-separated groups of 1–3 digits. The
     * lookahead stops the last group from matching a longer digit run, so "-1-2-3-45" captures 1,
     * 2, 3, 45, but a 4-digit last group fails.
     */
    public static final Regex SERVICE_NAME_PATTERN = new Regex("Pocket Museum-(\\d{1,3})-(\\d{1,3})-(\\d{1,3})-(\\d{1,3})(?!\\d)");
    /**
     * Anchored at the start. After the four groups of 1–3 digits it takes a fifth group of 1–5
     * digits, again not followed by another digit.
     */
    public static final Regex LABELED_NAME_PATTERN = new Regex("^Pocket Museum-(\\d{1,3})-(\\d{1,3})-(\\d{1,3})-(\\d{1,3})-(\\d{1,5})(?!\\d)");
    public boolean closed;
    public boolean advertising;
    public boolean discovering;
    public boolean registering;
    public boolean unregistering;
    public boolean resolving;
    public boolean released;
    public boolean unregisterRetried;
    public NsdServiceInfo serviceInfo;
    public ServiceRegistrationListener registration;
    public boolean discoverRequested;
    public boolean resolveBusy;
    public String localName;
    public String localHost;
    public int localPort;
    public Handler handler;
    /**
     * Raised by resolveNext at each start and by the timeout task. A value handed to a resolve
     * callback therefore goes stale once either runs again.
     */
    public int resolveToken;
    public final NsdManager nsdManager;
    public final DispatchFunction trace;
    public final LambdaAdapter sink;
    public final SessionListener logger;
    public final Object lock = new Object();
    public boolean enabled = true;
    public final TimeoutTask pollTask;
    public final TimeoutTask resolveTimeout;
    public final ArrayDeque<NsdServiceInfo> pendingServices = new ArrayDeque<>();
    public final HashMap<String, Integer> cache = new HashMap<>();
    public final HashSet<String> seenServices = new HashSet<>();
    public final NsdDiscoveryListener discoveryListener;

    public LanServiceDiscovery(NsdManager nsdManager, DispatchFunction dispatchFunction, LambdaAdapter lambdaAdapter, SessionListener listenTask) {
        this.nsdManager = nsdManager;
        this.trace = dispatchFunction;
        this.sink = lambdaAdapter;
        this.logger = listenTask;
        // Mode 0 runs resolveNext. Mode 1 is the resolve timeout that clears resolveBusy and moves
        // on to the next service.
        this.pollTask = new TimeoutTask(this, 0);
        this.resolveTimeout = new TimeoutTask(this, 1);
        this.discoveryListener = new NsdDiscoveryListener(this);
    }

    public static final boolean isOwnService(LanServiceDiscovery discovery, String host) {
        // Counts as own only when classifyHost reports an exact name match ("registered") or a
        // matching address and port ("address").
        String classification = discovery.classifyHost(host);
        return classification.equals("registered") || classification.equals("address");
    }

    /**
     * Returns null when there is no "label" attribute, or when the text decoded as UTF-8 is blank.
     */
    public static final String readLabel(LanServiceDiscovery discovery, NsdServiceInfo serviceInfo) {
        Map attributes = serviceInfo.getAttributes();
        // getAttributes may return null, and a missing key also gives null. Both cases return
        // null.
        byte[] label = attributes != null ? (byte[]) attributes.get("label") : null;
        if (label == null) {
            return null;
        }
        String valueOf = new String(label, Charsets.UTF_8);
        if (StringsKt.isBlank(valueOf)) {
            return null;
        }
        return valueOf;
    }

    public final void startDiscovery() {
        synchronized (this.lock) {
            // A second call without an intervening failure throws. The flag is set under lock,
            // before the platform call, so a concurrent duplicate fails here as well.
            if (this.closed || this.discoverRequested) {
                throw new IllegalStateException("Check failed.");
            }
            this.discoverRequested = true;
            log("discover request " + stateSummary());
        }
        try {
            NsdDiscoveryListener listener = this.discoveryListener;
            // Protocol 1 is NsdManager.PROTOCOL_DNS_SD. This call does not set discovering.
            this.nsdManager.discoverServices("_rallezo-sync._tcp.", 1, listener);
        } catch (Exception e) {
            synchronized (this.lock) {
                // Resets the flag so that startDiscovery can be retried after the platform call
                // throws. The exception is then rethrown unchanged.
                this.discoverRequested = false;
                throw e;
            }
        }
    }

    @Override
    public final void close() {
        Pair pair;
        synchronized (this.lock) {
            // Makes close idempotent: a second call returns straight away.
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.resolving = false;
            this.pendingServices.clear();
            log("discovery close " + stateSummary());
            // Copies the advertising and discovering flags before clearing them. The teardown
            // below then acts on the values as they were at close time, outside the first locked
            // block.
            pair = new Pair(Boolean.valueOf(this.advertising), Boolean.valueOf(this.discovering));
            this.advertising = false;
            this.discovering = false;
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(this.pollTask);
        }
        Handler handler2 = this.handler;
        if (handler2 != null) {
            handler2.removeCallbacks(this.resolveTimeout);
        }
        try {
            // If the platform reported a release, a single retry goes through releaseRegistration.
            // Otherwise the normal unregister runs. Both re-enter lock, which is reentrant.
            if (((Boolean) pair.getFirst()).booleanValue()) {
                synchronized (this.lock) {
                    if (this.released) {
                        releaseRegistration();
                    } else {
                        unregister();
                    }
                }
            }
        } finally {
            // Inside finally, so discovery is still stopped when unregistering throws.
            if (((Boolean) pair.getSecond()).booleanValue()) {
                this.nsdManager.stopServiceDiscovery(this.discoveryListener);
            }
        }
    }

    public final void log(String str) {
        String w;
        SessionListener listenTask = this.logger;
        // With no SessionListener, nothing is logged.
        if (listenTask == null) {
            return;
        }
        try {
            w = listenTask.server.trace();
        } catch (RuntimeException unused) {
            // If reading the trace fails, the line is still written, with a placeholder suffix.
            w = "trace-error";
        }
        try {
            Log.i("PmLan", str + " " + w);
        } catch (RuntimeException unused2) {
        }
    }

    public final boolean tryUnregister() {
        synchronized (this.lock) {
            // Refuses when closed, disabled, not advertising, or already in an unregister or
            // resolve. The resolving flag then serves as the guard against a second concurrent
            // call.
            if (this.closed || !this.enabled || !this.advertising || this.unregistering || this.resolving) {
                return false;
            }
            this.resolving = true;
            try {
                unregister();
                // Returns true once unregister has been called, even when no registration existed
                // and unregister did nothing.
                return true;
            } catch (Exception e) {
                this.resolving = false;
                throw e;
            }
        }
    }

    public final void register(NsdServiceInfo serviceInfo, boolean z) {
        // Registrations with z set are skipped while discovery is disabled. Registrations without
        // z are only blocked by close.
        if (this.closed || (z && !this.enabled)) {
            return;
        }
        ServiceRegistrationListener listener = new ServiceRegistrationListener(this, z);
        // The new listener replaces any earlier one. The release and retry flags are reset for
        // this registration.
        this.registration = listener;
        this.released = false;
        this.unregisterRetried = false;
        this.registering = true;
        try {
            this.nsdManager.registerService(serviceInfo, 1, listener);
        } catch (Exception e) {
            // Clears state only if no later register call has replaced this listener in the
            // meantime.
            if (this.registration == listener) {
                this.registration = null;
                this.registering = false;
            }
            throw e;
        }
    }

    public final void resolveNext() {
        Pair pair;
        Object obj;
        synchronized (this.lock) {
            if (this.closed) {
                obj = "closed";
            } else if (this.resolveBusy) {
                obj = "busy";
            } else {
                obj = this.pendingServices.isEmpty() ? "empty" : null;
            }
            // Skips when closed, when a resolve is in flight, or when the queue is empty. The
            // reason is logged, and in these cases the token and queue stay as they were.
            if (obj != null) {
                log("resolve skip " + obj + " pending=" + this.pendingServices.size() + " " + stateSummary());
                return;
            }
            this.resolveBusy = true;
            // For example, token 4 becomes 5 here. If the timeout then fires it becomes 6, and the
            // callback holding 5 no longer matches resolveToken.
            int i = this.resolveToken + 1;
            this.resolveToken = i;
            NsdServiceInfo serviceInfo = (NsdServiceInfo) this.pendingServices.removeFirst();
            log("resolve start token=" + i + " pending=" + this.pendingServices.size() + " " + stateSummary());
            Handler handler = this.handler;
            Handler handler2 = handler;
            // The Handler is created lazily on the main looper and reused afterwards, including by
            // close.
            if (handler == null) {
                Handler handler3 = new Handler(Looper.getMainLooper());
                this.handler = handler3;
                handler2 = handler3;
            }
            // Removes any earlier timeout so that only one 3-second deadline is pending at a time.
            handler2.removeCallbacks(this.resolveTimeout);
            handler2.postDelayed(this.resolveTimeout, 3000L);
            pair = new Pair(serviceInfo, Integer.valueOf(i));
        }
        // Called outside lock, with the service and token captured inside it.
        this.nsdManager.resolveService((NsdServiceInfo) pair.getFirst(), new ServiceResolveCallback(this, ((Number) pair.getSecond()).intValue()));
    }

    public final void releaseRegistration() {
        synchronized (this.lock) {
            // Allows only one retry of unregister per registration. register resets
            // unregisterRetried.
            if (this.unregisterRetried) {
                log("release unregister fail retry=exhausted");
                return;
            }
            this.unregisterRetried = true;
            try {
                unregister();
            } catch (Exception e) {
                // Failures are logged by exception class name and not rethrown.
                log("release unregister fail error=" + e.getClass().getSimpleName());
            }
        }
    }

    public final String classifyHost(String host) {
        // The checks run in order: empty or null, exact registered name, missing local address,
        // then address and port. The first match wins.
        if (host == null || host.length() == 0) {
            return "empty";
        }
        String str = this.localName;
        if (str != null && host.equals(str)) {
            return "registered";
        }
        String localhost = this.localHost;
        if (localhost == null) {
            return "no-local";
        }
        boolean z = false;
        // Ports outside 1–65535, including the default 0, skip parsing and give "no-local".
        if (1 <= this.localPort && this.localPort < 65536) {
            z = true;
        }
        if (z) {
            ResolvedHost resolvedHost = LibraryStore.parseEndpoint(host);
            // A host that LibraryStore.parseEndpoint cannot parse gives "no".
            if (resolvedHost == null) {
                return "no";
            }
            String hostAddress = ((InetAddress) resolvedHost.address).getHostAddress();
            if (hostAddress != null) {
                // The address text up to any '%' (the scope id) is compared with localHost.
                String F = StringsKt.substringBefore(hostAddress, '%', hostAddress);
                if (F.equals(localhost) && resolvedHost.port == this.localPort) {
                    return "address";
                }
                return "no";
            }
            return "no";
        }
        return "no-local";
    }

    public final void unregister() {
        synchronized (this.lock) {
            ServiceRegistrationListener listener = this.registration;
            // Does nothing when there is no registration or an unregister is already under way.
            // The registration field itself is left set.
            if (listener != null && !this.unregistering) {
                this.unregistering = true;
                // The flags flip before the platform call and are restored if the call throws, so
                // a failure leaves the earlier state in place.
                this.advertising = false;
                try {
                    this.nsdManager.unregisterService(listener);
                } catch (Exception e) {
                    this.unregistering = false;
                    this.advertising = true;
                    throw e;
                }
            }
        }
    }

    public final String stateSummary() {
        // "bound" means localHost is set and "registered" means localName is set.
        return "bound=" + (this.localHost != null) + " registered=" + (this.localName != null) + " closed=" + this.closed + " advertising=" + this.advertising + " discovering=" + this.discovering;
    }

    /** Instance form of isOwnService, for callers that hold the discovery. */
    public final boolean isOwnService(String host) {
        return isOwnService(this, host);
    }

    // LanSyncSession's names for the advertised endpoint and state.
    public final boolean getStopped() {
        return this.closed;
    }

    public final boolean getDisposed() {
        // Disposed is the inverse of enabled.
        return !this.enabled;
    }

    public final String getLanAddress() {
        return this.localHost;
    }

    public final void setLanAddress(String address) {
        this.localHost = address;
    }

    public final int getPort() {
        return this.localPort;
    }

    public final void setPort(int port) {
        this.localPort = port;
    }

    public final String describe() {
        return stateSummary();
    }
}
