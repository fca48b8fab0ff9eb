// Stand-in for the parts of Android's VPN service that reach the system's netd and connectivity
// service, as a Robolectric shadow of android.net.VpnService. It extends Robolectric's own
// ShadowVpnService (prepare, protect(Socket)) with protect(int), setUnderlyingNetworks and
// isAlwaysOn, which Robolectric lacks.
package com.torrezo.shadows;

import android.net.Network;
import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    /** Whether the system runs this VPN as the always-on VPN; false unless a test says so. */
    private static volatile boolean alwaysOn;

    /** Sets what [isAlwaysOn] answers, for every VpnService; tests set it back when done. */
    public static void setAlwaysOn(boolean on) {
        alwaysOn = on;
    }

    /** A socket is always kept off the tunnel: there is no tunnel in the host. */
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    /** The system takes the networks (null: the system default network); nothing here routes by them. */
    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        return true;
    }

    @Implementation
    protected boolean isAlwaysOn() {
        return alwaysOn;
    }
}
