package com.torrezo.lama_core

import com.torrezo.lama_core.ExpiryCutoff.Readiness
import com.torrezo.lama_core.ExpiryCutoff.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** When the expiry check probes, rechecks and stops the tunnel. */
class ExpiryCutoffTest {
    private val ready = Readiness(0L, 0L, true, 0L, false, false, 0L)
    private val down = Readiness(null, null, false, 0L, false, false, 0L)

    /** Calls decide at each due time until it asks for something; answers that step and time. */
    private fun runChecks(c: ExpiryCutoff, from: Long, state: Readiness): Pair<Step, Long> {
        var t = from
        while (t < 10_000_000L) {
            val step = c.decide(t, state)
            if (step != Step.NONE) return step to t
            t += c.untilDue(t)!!
        }
        throw AssertionError("no step")
    }

    @Test
    fun deadlineProbesRechecksAndStops() {
        val c = ExpiryCutoff()
        assertFalse(c.due(Long.MAX_VALUE))
        assertNull(c.untilDue(0))
        assertFalse(c.isPast(0))
        c.set(1_000_000)
        assertFalse(c.isPast(999_999))
        assertTrue(c.isPast(1_000_000))
        assertEquals(30_000L, c.untilDue(1_000_000))
        assertEquals(0L, c.untilDue(5_000_000))
        assertEquals(Step.NONE, c.decide(1_029_999, ready))
        assertEquals(Step.PROBE, c.decide(1_030_000, ready))
        var now = 1_030_000L
        for (gap in listOf(60_000L, 120_000, 300_000, 600_000, 600_000)) {
            assertEquals(Step.NONE, c.probed(now, true))
            assertEquals(gap, c.untilDue(now))
            now += gap
        }
        assertEquals(Step.NONE, c.probed(now, false))
        assertEquals(15_000L, c.untilDue(now))
        assertEquals(Step.NONE, c.probed(now, true))
        assertEquals(Step.NONE, c.probed(now, false))
        assertEquals(Step.STOP, c.probed(now + 15_000, false))
        // Without a deadline, late probe results are ignored and nothing is due.
        c.set(null)
        assertEquals(Step.NONE, c.probed(now, false))
        assertEquals(Step.NONE, c.probed(now, false))
        assertFalse(c.due(now))
    }

    @Test
    fun readinessNetworkWaitAndRecentDownlink() {
        val c = ExpiryCutoff()
        c.set(0)
        // Waiting for a network only pushes the check back.
        assertEquals(Step.NONE, c.decide(30_000, ready.copy(waitingNetwork = true)))
        assertEquals(15_000L, c.untilDue(30_000))
        // A downlink within the flow window is liveness: no probe, recheck in 60 s.
        assertEquals(Step.NONE, c.decide(45_000, ready.copy(lastDownlinkAt = 35_000)))
        assertEquals(60_000L, c.untilDue(45_000))
        assertEquals(Step.PROBE, c.decide(105_000, ready.copy(lastDownlinkAt = 94_999)))
        // Ready at min(50_000 + 30_000, max(10_000 + 30_000, 0 + 120_000)) = 80_000.
        c.set(0)
        val warming = Readiness(50_000L, 10_000L, true, 0L, false, false, 0L)
        assertEquals(Step.NONE, c.decide(30_000, warming))
        assertEquals(30_000L, c.untilDue(30_000))
        assertEquals(Step.NONE, c.decide(60_000, warming))
        assertEquals(20_000L, c.untilDue(60_000))
        assertEquals(Step.PROBE, c.decide(80_000, warming))
    }

    @Test
    fun blockedTooLongProbesOrStopsUnproven() {
        val c = ExpiryCutoff()
        c.set(0)
        // Path check keeps the tunnel blocked; after 120 s an alive core is enough to probe.
        assertEquals(Step.PROBE to 150_000L, runChecks(c, 30_000, ready.copy(pathChecking = true)))
        c.set(0)
        // Core down: a strike at 120 s blocked, the stop on the second one.
        assertEquals(Step.STOP_UNPROVEN to 165_000L, runChecks(c, 30_000, down))
        c.set(0)
        // Checks more than 60 s apart start a new blocked phase.
        assertEquals(Step.NONE, c.decide(30_000, down))
        assertEquals(Step.STOP_UNPROVEN to 225_001L, runChecks(c, 90_001, down))
    }

    @Test
    fun clockConversions() {
        assertEquals(4_000_200L, ExpiryCutoff.elapsedOf(5_000_000, 1_000_000, 200))
        assertEquals(5_000_000L, ExpiryCutoff.wallOf(4_000_200, 1_000_000, 200))
    }
}
