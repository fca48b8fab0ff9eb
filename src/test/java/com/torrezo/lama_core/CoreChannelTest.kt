/*
 * Drives the lama_core channel end to end through CoreHarness, which builds MainActivity with its
 * plugin, listens on lama_core/events and pumps service delivery and the main looper between
 * checks. Most tests connect to the harness's loopback server, wait for the "connected" phase,
 * then call one method. They then poll status, log or transport events, or SavedSession, until the
 * effect shows. Replies arrive as plain maps, lists, strings or null, so assertions compare
 * against those shapes directly.
 */
package com.torrezo.lama_core

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.os.SystemClock
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The lama_core channel's jobs, through MainActivity, the plugin, SessionClient and the service. */
@RunWith(RobolectricTestRunner::class)
class CoreChannelTest {

    /**
     * Reads the stored session's plan as a system restart would see it: RESUME means the connect
     * was saved, and NOTHING means it was forgotten.
     */
    private fun CoreHarness.plan() = SavedSession.store(app).resumePlan(StartRequest.Trigger.SYSTEM_RESTART)

    /**
     * Null while no session exists; once connected, a map of per-call and running totals.
     */
    private fun CoreHarness.traffic() = call("traffic").value as Map<*, *>?

    @Test
    fun trafficTotals() = CoreHarness().use { h ->
        assertNull("no session", h.traffic())
        h.connect()
        // The path check's probe reads the server's 4 KB as the proxy's downlink.
        var t: Map<*, *>? = null
        // Polls until downTotal reaches the 4096 bytes the probe reads, keeping that reading in t
        // for the key check and the difference below.
        h.waitFor("downlink counted") { h.traffic().also { t = it }?.let { it["downTotal"] as Long >= 4096 } == true }
        assertEquals(setOf("up", "down", "upTotal", "downTotal"), t!!.keys)
        val next = h.traffic()!!
        // down is the change in downTotal since the previous traffic call. For example, totals of
        // 4096 then 4096 give down 0, so the two readings must be consecutive calls.
        assertEquals(next["downTotal"] as Long - t!!["downTotal"] as Long, next["down"])
    }

    /**
     * Before connect the call answers "not running". After it, a known tag answers null and shows
     * up as the next status's serverTag, and an unknown tag answers "outbound not found: "
     * followed by the tag.
     */
    @Test
    fun selectOutbound() = CoreHarness().use { h ->
        assertEquals("not running", h.call("selectOutbound", mapOf("tag" to "direct")).value)
        h.connect()
        assertNull(h.call("selectOutbound", mapOf("tag" to "direct")).value)
        h.waitFor("serverTag relayed") { h.statuses().last()["serverTag"] == "direct" }
        assertEquals("outbound not found: nope", h.call("selectOutbound", mapOf("tag" to "nope")).value)
    }

    /**
     * Connecting saves the session for resuming; forgetSaved clears it, so a system restart would
     * find nothing to resume.
     */
    @Test
    fun forgetSaved() = CoreHarness().use { h ->
        h.connect()
        h.waitFor("session saved") { h.plan() == ResumePlan.RESUME }
        assertNull(h.call("forgetSaved").value)
        h.waitFor("session forgotten") { h.plan() == ResumePlan.NOTHING }
    }

    @Test
    fun setDeadlineReachesService() = CoreHarness().use { h ->
        h.connect()
        // The deadline is given on the elapsedRealtime clock, one hour ahead.
        val hour = 3_600_000L
        h.call("setDeadline", mapOf("elapsed" to SystemClock.elapsedRealtime() + hour))
        h.waitFor("deadline applied") { "expiry: deadline set" in h.logs() }
        h.waitFor("deadline saved") { SavedSession.store(h.app).loadDeadline() != null }
        // It is saved on the wall clock, so it must lie about an hour after now; five seconds of
        // slack covers the time spent pumping.
        val wall = SavedSession.store(h.app).loadDeadline()!!
        assertTrue("$wall", Math.abs(wall - System.currentTimeMillis() - hour) < 5_000)
        // Setting a deadline leaves the session connected.
        assertEquals("connected", h.statuses().last()["phase"])
    }

    /**
     * Needs no session: it measures reaching host and port directly, within timeoutMs.
     */
    @Test
    fun latencyProbe() = CoreHarness().use { h ->
        val args = mapOf("host" to "localhost", "port" to h.server.port, "timeoutMs" to 2000)
        val ok = h.call("measureLatency", args).value as Map<*, *>
        assertNull(ok["kind"])
        assertTrue("$ok", ok["ms"] as Int >= 0)
        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // the probe answers ms -1 with kind "unreachable".
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(mapOf("ms" to -1, "kind" to "unreachable"), h.call("measureLatency", args + ("port" to closed)).value)
    }

    @Test
    fun appTransports() = CoreHarness().use { h ->
        fun transports() = h.events.events.filterIsInstance<Map<*, *>>().filter { it["type"] == "transport" }
        h.connect()
        h.waitFor("tunnel door") { transports().lastOrNull()?.get("tunnel") != null }
        val door = transports().last()["tunnel"] as Map<*, *>
        assertEquals("127.0.0.1", door["host"])
        assertEquals(false, transports().last()["tunUp"])
        // The device's active network becomes our VPN; the next status refreshes the transports.
        val cm = h.app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // setOwnerUid is invoked reflectively; giving the VPN network this process's uid makes it
        // count as our tunnel.
        caps.javaClass.getMethod("setOwnerUid", Int::class.java).invoke(caps, Process.myUid())
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A status change refreshes the transports, and switching outbound produces one.
        h.call("selectOutbound", mapOf("tag" to "proxy"))
        h.waitFor("tunUp") { transports().last()["tunUp"] == true }
        h.host.onWifi()
        h.call("disconnect")
        h.awaitPhase("disconnected")
        // After disconnect, the latest transport event carries no tunnel door.
        h.waitFor("door withdrawn") { transports().last()["tunnel"] == null }
    }

    @Test
    fun sessionSummaries() = CoreHarness().use { h ->
        h.connect()
        // Waits for counted traffic, so the summary has a server that carried some.
        h.waitFor("downlink counted") { h.traffic()?.let { it["downTotal"] as Long > 0 } == true }
        h.call("disconnect")
        h.awaitPhase("disconnected")
        // Passes knownTags naming proxy, the tag that carried the traffic.
        val known = mapOf("knownTags" to listOf("proxy"))
        var taken: List<*> = emptyList<Any>()
        // The summary is written after disconnect settles, so it is polled for. takeSummaries
        // hands it over once; a second call answers an empty list.
        h.waitFor("summary written") { (h.call("takeSummaries", known).value as List<*>).also { taken = it }.isNotEmpty() }
        assertEquals(1, taken.size)
        val summary = taken[0] as Map<*, *>
        assertEquals("proxy", summary["trafficServer"])
        assertEquals("userDisconnected", summary["outcome"])
        assertEquals(emptyList<Any>(), h.call("takeSummaries", known).value)
    }

    @Test
    fun serviceStarts() = CoreHarness().use { h ->
        h.connect()
        // The restart below resumes from the saved session, so the save must land first.
        h.waitFor("session saved") { h.plan() == ResumePlan.RESUME }
        // The process dies; the system restarts the service without a connect request.
        h.host.killAll()
        // A bare intent without the session action plays the system restarting the service; the
        // start record reports it as trigger system_restart with plan resume.
        h.app.startService(android.content.Intent(h.app, TorreZoService::class.java))
        h.awaitPhase("connected")
        var starts: List<*> = emptyList<Any>()
        // The start record is closed once the session reaches a phase, and stays listed until
        // forgetStarts names its id.
        h.waitFor("start closed") { (h.call("takeStarts").value as List<*>).also { starts = it }.isNotEmpty() }
        val start = starts.single() as Map<*, *>
        assertEquals(listOf("system_restart", "resume", true, "connected"),
            listOf(start["trigger"], start["plan"], start["closed"], start["reached"]))
        h.call("forgetStarts", mapOf("ids" to listOf(start["id"])))
        assertEquals(emptyList<Any>(), h.call("takeStarts").value)
    }

    @Test
    fun statusAndDismissNotice() = CoreHarness().use { h ->
        val nm = h.app.getSystemService(NotificationManager::class.java)!!
        fun noticeShown() = shadowOf(nm).activeNotifications.any { it.id == SessionNotifier.NOTICE_ID }
        // A config the core refuses ends the session with an error and its notice.
        h.call("connect", mapOf("config" to "not json"))
        h.awaitPhase("terminalError")
        // The status reply equals the last status event without its "type" key.
        assertEquals(h.statuses().last() - "type", h.call("status").value)
        assertTrue(noticeShown())
        // dismissNotice answers null and removes the notice.
        assertNull(h.call("dismissNotice").value)
        assertFalse(noticeShown())
    }
}
