// Stand-in for a device part Robolectric lacks: name lookup on a given network (see the class comment).
package stubs.emu;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Network.getByName looks a name up on that network through a libcore call the host's JDK lacks;
 * here the host's own lookup answers, the network being this machine's (DeviceWifi). The rest is
 * Robolectric's ShadowNetwork.
 */
@Implements(Network.class)
public class ShadowLanNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
