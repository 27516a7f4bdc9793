// Stand-in for the device's VPN facility under Robolectric: VpnService.protect. On a device it keeps a socket's
// traffic out of the tunnel; here there is no tunnel routing to keep it out of, so every socket counts as protected.
package app.mitenix.secure.host;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceStandIn extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
