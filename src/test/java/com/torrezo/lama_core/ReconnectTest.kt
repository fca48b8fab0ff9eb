/*
 * Runs the service under Robolectric through CoreHarness to check two reconnect paths and one
 * NetworkMonitor rule. When the tunnel core exits, the service must report a retrying status of
 * kind tunnelFailed before it is connected again. When Wi-Fi is lost while cellular is up, it must
 * pass a verifying status carrying PATH_MOVED and log the move. The third test drives
 * NetworkMonitor directly over shadow ConnectivityManager networks, to show that a restart does
 * not pick a network lost while the monitor was stopped.
 */
package com.torrezo.lama_core

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import com.torrezo.shadows.ServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Reconnects after the tunnel core exits and after the path moves to another network. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test fun coreExitReconnects() = CoreHarness().use { h ->
        h.connect()
        // Status count before the event; awaitNew and drop look only at statuses after it.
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
        val cell = addCellular(cm)
        val caps = cm.getNetworkCapabilities(cell)!!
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

    @Test fun restartedMonitorForgetsLostNetwork() {
        val app = RuntimeEnvironment.getApplication()
        // onWifi is relied on to leave an active network, which the monitor reports as wifi.
        ServiceHost(app, Intent()).onWifi()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = cm.activeNetwork!!
        addCellular(cm)
        val paths = mutableListOf<String>()
        val monitor = NetworkMonitor(app, Handler(Looper.getMainLooper()), object : NetworkMonitor.Listener {
            override fun onPath(network: Network?, transport: String) { paths += transport }
            override fun onPathSettled(network: Network?, moved: Boolean, transport: String) {}
        })
        monitor.start()
        monitor.stop()
        // Wi-Fi goes while the monitor is stopped: the next start must not pick it.
        shadowOf(cm).removeNetwork(wifi)
        monitor.start()
        monitor.stop()
        // One path is reported per start: wifi first, then cellular once Wi-Fi was removed.
        assertEquals(listOf("wifi", "cellular"), paths)
    }

    private fun addCellular(cm: ConnectivityManager): Network {
        val cell = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Gives the cellular network the internet, non-VPN and validated capabilities.
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        // The network is registered with connected mobile NetworkInfo, and its capabilities are
        // attached separately.
        shadowOf(cm).addNetwork(cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cell, caps)
        return cell
    }
}
