/*
 * Drives the service under Robolectric through two restart cases. In the first, a connected
 * session is saved, every host is killed, and a plain start intent must bring the session back to
 * connected. In the second, always-on is switched on with nothing saved, and a start with the
 * VpnService action must post the open-app notice, report a disconnected status with outcome
 * noKey, and then stop. The always-on flag is set on the shadow class rather than on one harness,
 * so both the finally block and the @After hook switch it off again.
 */
package com.torrezo.lama_core

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import com.torrezo.shadows.ShadowTunVpnService
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A restarted service resumes the saved session; always-on with nothing saved asks for the app. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    @After fun tidy() = ShadowTunVpnService.setAlwaysOn(false)

    @Test fun systemRestartResumesSavedSession() = CoreHarness().use { h ->
        h.connect()
        // Waits until the store would resume on a system restart, so the kill below hits a session
        // that is actually saved.
        h.waitFor("session saved") {
            SavedSession.store(h.app).resumePlan(StartRequest.Trigger.SYSTEM_RESTART) == ResumePlan.RESUME
        }
        h.host.killAll()
        // Counts the statuses seen so far, so that awaitNew only looks at what the new start
        // reports and not at the earlier connected status.
        val seen = h.statuses().size
        // An intent with no action, which StartRequest.of reads as a resume with trigger
        // SYSTEM_RESTART.
        h.app.startService(Intent(h.app, TorreZoService::class.java))
        h.awaitNew(seen, "connected")
        assertTrue("session: resuming the saved session (system_restart)" in h.logs())
    }

    @Test fun alwaysOnWithNothingSavedShowsOpenAppNotice() = CoreHarness().use { h ->
        ShadowTunVpnService.setAlwaysOn(true)
        // The service reports before the app's line is bound: heard in its process.
        val told = CopyOnWriteArrayList<Map<String, Any?>>()
        val tap = object : LamaCoreEvents.Listener {
            override fun onStatus(status: Map<String, Any?>) { told += status }
        }
        LamaCoreEvents.listen(tap)
        try {
            // StartRequest.of maps the VpnService.SERVICE_INTERFACE action to the ALWAYS_ON
            // trigger.
            h.app.startService(Intent(h.app, TorreZoService::class.java).setAction(VpnService.SERVICE_INTERFACE))
            val notice = h.app.getString(R.string.lama_core_notice_open_app)
            h.waitFor("open-app notice") {
                h.notifications().activeNotifications.any {
                    it.id == SessionNotifier.NOTICE_ID && it.notification.extras.getString(Notification.EXTRA_TEXT) == notice
                }
            }
            // Takes the first disconnected status, the one that carries the outcome.
            assertEquals("noKey", told.first { it["phase"] == "disconnected" }["outcome"])
            h.waitFor("service stopped") { h.service == null }
        } finally {
            LamaCoreEvents.unlisten(tap)
            ShadowTunVpnService.setAlwaysOn(false)
        }
    }
}
