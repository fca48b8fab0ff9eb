/*
 * Drives the plugin through CoreHarness to check two ways a session ends as "expired". In the
 * first, a deadline passes while the server has stopped answering, and the code must log a probe
 * and then a timer stop. In the second, the app disconnects with reason "expired", and the
 * deadline held for the next connect must also be cleared. Robolectric's main looper is advanced
 * by hand so the timers fire.
 */
package com.torrezo.lama_core

import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.DartSide
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Expiry: a passed deadline probed and stopped; the app's "expired" disconnect. */
@RunWith(RobolectricTestRunner::class)
class ExpiryTest {
    @Test fun passedDeadlineProbesThenStops() = CoreHarness().use { h ->
        h.connect()
        // The stats tick takes the connect probe's downlink now, so it is old when the check comes.
        Thread.sleep(1_500)
        // The deadline uses the SystemClock.elapsedRealtime timebase and sits one second ahead, so
        // it passes while the loop below polls.
        h.call("setDeadline", mapOf("elapsed" to SystemClock.elapsedRealtime() + 1_000))
        h.waitFor("deadline set over the line") { "expiry: deadline set" in h.logs() }
        // Access ended: the server answers no more.
        h.server.close()
        // Each poll advances the main looper by one second and pumps the harness. Polling ends
        // once the last status reads disconnected, or after the 15 000 ms cap.
        val stopped = DartSide.until(15_000, {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            h.pump()
        }) { h.statuses().last()["phase"] == "disconnected" }
        assertTrue("stopped; saw ${h.statuses().map { it["phase"] }}", stopped)
        assertEquals("expired", h.ended()["outcome"])
        assertTrue("expiry: deadline passed → probe" in h.logs())
        assertTrue("expiry: access ended → stop (timer)" in h.logs())
        h.waitFor("service stopped") { h.service == null }
    }

    @Test fun expiredDisconnectEndsSessionAndDropsHeldDeadline() = CoreHarness().use { h ->
        h.call("setDeadline", mapOf("elapsed" to SystemClock.elapsedRealtime() + 3_600_000))
        h.connect()
        assertTrue("deadline went with the connect", "expiry: deadline set" in h.logs())
        h.call("disconnect", mapOf("reason" to "expired"))
        h.awaitPhase("disconnected")
        assertEquals("expired", h.ended()["outcome"])
        assertTrue(h.logs().any { it.startsWith("expiry: access ended → stop (app)") })
        // A null here shows the held one-hour deadline was dropped, so a later connect would not
        // carry it.
        assertNull(SessionClient.deadlineForConnect())
    }
}
