package com.torrezo.lama_core

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Reconnects after the tunnel core exits and after the path moves to another network. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test fun coreExitReconnects() = CoreHarness().use { h ->
        h.connect()
        val seen = h.statuses().size
        // hev's run returns, as when the tunnel crashes.
        HevTunnel.quit()
        h.awaitNew(seen, "connected")
        val after = h.statuses().drop(seen)
        assertTrue("retrying after the exit: $after",
            after.any { it["state"] == "reconnecting" && it["phase"] == "retrying" && it["kind"] == "tunnelFailed" })
    }

    @Test fun networkChangeVerifiesThenConnects() = CoreHarness().use { h ->
        h.connect()
        val cm = h.app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = cm.activeNetwork!!
        val cell = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).addNetwork(cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cell, caps)
        val seen = h.statuses().size
        // Cellular comes, then Wi-Fi is lost: cellular becomes the path.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cell); it.onCapabilitiesChanged(cell, caps) }
        shadowOf(cm).networkCallbacks.forEach { it.onLost(wifi) }
        h.awaitNew(seen, "connected")
        val after = h.statuses().drop(seen)
        assertTrue("verifying the new path: $after",
            after.any { it["phase"] == "verifying" && it["message"] == TorreZoService.PATH_MOVED })
        assertTrue("network: path → cellular" in h.logs())
    }
}
