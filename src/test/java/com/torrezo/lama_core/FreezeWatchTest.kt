package com.torrezo.lama_core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a frozen-tunnel probe is due. */
class FreezeWatchTest {
    @Test
    fun dueChecksOnInteractiveQuietLinks() {
        val f = FreezeWatch()
        assertFalse(f.tick(100_000, true, 0))
        f.newSession(0)
        assertFalse(f.tick(59_999, true, 0))
        // Not interactive: the check stays due for the first interactive tick.
        assertFalse(f.tick(60_000, false, 0))
        assertTrue(f.tick(70_000, true, 0))
        // The next check is measured from the tick that ran, 5 minutes on.
        assertFalse(f.tick(369_999, true, 2_097_151))
        // Downlink reaching 2 MiB within the window means busy: no probe, but a new window.
        assertFalse(f.tick(370_000, true, 1))
        assertTrue(f.tick(670_000, true, 2_097_151))
        f.newSession(700_000)
        assertFalse(f.tick(759_999, true, 0))
        assertTrue(f.tick(760_000, true, 0))
    }
}
