/*
 * Checks RetrySchedule against a clock the test moves by hand through t. Delays climb from one
 * second to a one-minute cap and switch to five minutes after ten minutes of failing. They start
 * over on cameUp, or on a change to an untried network while the core is down. next combines this
 * with the failure kind and the network state to give End, WaitForNetwork or a delay.
 */
package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The redial backoff and when it starts over. */
class RetryScheduleTest {
    private var t = 0L
    /**
     * The lambda reads t on each call, so setting t below moves the schedule's clock.
     */
    private val s = RetrySchedule { t }

    @Test
    fun quickStepsThenSlowPhaseAndCameUp() {
        // Doubles through 16 s, then steps to 30 s, then holds at 60 s.
        assertEquals(
            listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 60_000, 60_000),
            List(8) { s.nextDelayMs() },
        )
        // One millisecond short of ten minutes still gets the quick-phase cap.
        t = 10 * 60_000L - 1
        assertEquals(60_000L, s.nextDelayMs())
        t = 10 * 60_000L
        assertEquals(300_000L, s.nextDelayMs())
        s.cameUp()
        assertEquals(1_000L, s.nextDelayMs())
        assertEquals(2_000L, s.nextDelayMs())
    }

    @Test
    fun networkChangeRestartsOnlyForNewNetworkWhileCoreDown() {
        s.nextDelayMs()
        // At eleven minutes the second delay is already the slow five-minute step.
        t = 11 * 60_000L
        assertEquals(300_000L, s.nextDelayMs())
        // No restart while the core is up, even on a real network change.
        assertFalse(s.networkChanged("wifi", "cell", coreDown = false))
        assertTrue(s.networkChanged("wifi", "cell", coreDown = true))
        // Back to the quick phase: the slow-phase clock restarts too.
        assertEquals(1_000L, s.nextDelayMs())
        // The network left counts as tried; so does the current one.
        assertFalse(s.networkChanged("cell", "wifi", coreDown = true))
        // A null previous network does not restart when the current network has already been
        // tried.
        assertFalse(s.networkChanged(null, "cell", coreDown = true))
        assertEquals(2_000L, s.nextDelayMs())
        s.cameUp()
        // cameUp clears the tried networks, so wifi counts as new again.
        assertTrue(s.networkChanged(null, "wifi", coreDown = true))
    }

    @Test
    fun nextAfterAFailedDial() {
        // configInvalid ends outright even with no network; coreCrashed waits for one; a network
        // that just came back gets an immediate try.
        assertEquals(NextTry.End, s.next("configInvalid", networkMissing = true))
        assertEquals(NextTry.WaitForNetwork, s.next("coreCrashed", networkMissing = true))
        assertEquals(NextTry.After(0L), s.next(null, networkMissing = false, networkJustCame = true))
        // The immediate try counted no failure.
        assertEquals(NextTry.After(1_000L), s.next(null, networkMissing = false))
        assertEquals(NextTry.After(2_000L), s.next("unknown", networkMissing = false))
    }
}
