package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** When unanswered sending calls for a probe, and the cooldown after one. */
class SilenceWatchTest {
    private val w = SilenceWatch()

    /** Sends every second from [from]; answers the tick that fired, or null by [to]. */
    private fun sendUntil(from: Long, to: Long = from + 1_000_000): Long? {
        var t = from
        while (t <= to) {
            if (w.tick(t, 1, 0)) return t
            t += 1_000
        }
        return null
    }

    @Test
    fun firesOncePerSilenceWithRecentDemand() {
        assertFalse(w.tick(0, 1, 0))
        assertFalse(w.tick(1_000, 1, 0))
        assertFalse(w.tick(14_999, 0, 0))
        assertTrue(w.tick(15_000, 0, 0))
        assertNull(sendUntil(16_000, 100_000))
        // One send tick is not enough demand.
        w.reset()
        assertFalse(w.tick(200_000, 1, 0))
        assertFalse(w.tick(215_000, 0, 0))
        // A send gap over 15 s clears the demand; a new streak starts at the next send.
        w.reset()
        w.tick(300_000, 1, 0)
        w.tick(301_000, 1, 0)
        assertFalse(w.tick(316_001, 0, 0))
        assertEquals(332_000L, sendUntil(317_000))
        // Server traffic in the same tick as sends wins and starts over.
        w.reset()
        w.tick(400_000, 1, 0)
        w.tick(401_000, 1, 0)
        assertFalse(w.tick(415_000, 1, 1))
        assertEquals(431_000L, sendUntil(416_000))
    }

    @Test
    fun cooldownDoublesAndServerSilenceOverridesIt() {
        assertEquals(15_000L, sendUntil(0))
        w.probeAnswered(15_000)
        // Quiet until 75 000, which is also when the server has been silent 60 s.
        assertEquals(75_000L, sendUntil(16_000))
        w.probeAnswered(75_000)
        // Cooldown 120 s (to 195 000), but the server silent 60 s since 100 000 fires at 160 000.
        w.tick(100_000, 0, 5)
        assertEquals(160_000L, sendUntil(101_000))
        w.probeAnswered(160_000)
        // Cooldown 240 s: before 400 000 only 60 s of server silence fires.
        w.tick(370_000, 0, 5)
        assertEquals(400_000L, sendUntil(371_000))
        // A new session drops the cooldown and the reply history.
        w.probeAnswered(400_000)
        w.newSession()
        assertEquals(416_000L, sendUntil(401_000))
    }
}
