// Stand-in for a device part Robolectric lacks: the connected Wi-Fi network and its address.
package stubs.emu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A Wi-Fi network carrying this machine's first non-loopback address, as a device on a LAN has
 * (the LAN sync listens on it and connects through it). Robolectric's connectivity starts with
 * no network that has an address. A machine with no such address gets no Wi-Fi network.
 */
final class DeviceWifi {
    private DeviceWifi() {
    }

    static void connect(Context context) {
        InterfaceAddress address = lanAddress();
        if (address == null) return;
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(101);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
        shadowOf(connectivity).addNetwork(network, info);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    /** The first address of an interface that is up, not loopback and not link-local; IPv4 first. */
    private static InterfaceAddress lanAddress() {
        InterfaceAddress found = null;
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!face.isUp() || face.isLoopback()) continue;
                for (InterfaceAddress candidate : face.getInterfaceAddresses()) {
                    InetAddress address = candidate.getAddress();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) continue;
                    if (address instanceof Inet4Address) return candidate;
                    if (found == null) found = candidate;
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return found;
    }
}
