// Stand-in for the device's VPN facility under Robolectric: while the TUN stand-in is up, the default network is
// the VPN, with TRANSPORT_VPN and NET_CAPABILITY_INTERNET, as on Android once a VPN is established.
package app.mitenix.secure.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(ConnectivityManager.class)
public class ShadowConnectivityStandIn extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        if (!ShadowVpnBuilderStandIn.isUp()) return super.getNetworkCapabilities(network);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }
}
