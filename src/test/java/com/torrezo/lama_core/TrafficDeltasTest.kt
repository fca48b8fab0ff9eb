package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Speed over the core's cumulative counters. */
class TrafficDeltasTest {
    private fun m(up: Long, down: Long, upTotal: Long, downTotal: Long) =
        mapOf("up" to up, "down" to down, "upTotal" to upTotal, "downTotal" to downTotal)

    @Test
    fun deltasAndCounterDrops() {
        val d = TrafficDeltas()
        assertEquals(m(0, 0, 500, 900), d.next(longArrayOf(500, 900)))
        assertEquals(m(100, 50, 600, 950), d.next(longArrayOf(600, 950)))
        // A drop in either counter (core restarted) drops the base instead of going negative.
        assertEquals(m(0, 0, 700, 10), d.next(longArrayOf(700, 10)))
        assertEquals(m(5, 5, 705, 15), d.next(longArrayOf(705, 15)))
        // Null totals answer null and clear the base.
        assertNull(d.next(null))
        assertEquals(m(0, 0, 800, 20), d.next(longArrayOf(800, 20)))
        d.restart()
        assertEquals(m(0, 0, 900, 30), d.next(longArrayOf(900, 30)))
    }
}
