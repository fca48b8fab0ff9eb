/*
 * Checks NetworkWaiter, which hands each network arrival to exactly one caller. It also checks
 * NoServerHint, which turns connecting into noServer once two minutes pass without reaching
 * connected.
 */
package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Waiting for a network without losing a racing arrival, and the "no server" hint. */
class NetworkWaitRulesTest {
    @Test
    fun waiterGetsEachArrivalOnce() {
        val w = NetworkWaiter()
        assertFalse(w.networkCame())
        assertFalse(w.waitUnlessCame { false })
        assertTrue(w.networkCame())
        assertFalse(w.networkCame())
        // An arrival racing the check: exactly one side takes it.
        var arrivalTook = false
        // Inside the block, networkCame takes the arrival, so the wait returns false and the
        // arrival is not counted twice.
        assertFalse(w.waitUnlessCame { arrivalTook = w.networkCame(); true })
        assertTrue(arrivalTook)
        assertTrue(w.waitUnlessCame { true })
        assertFalse(w.networkCame())
        w.waitUnlessCame { false }
        w.cancel()
        assertFalse(w.networkCame())
    }

    @Test
    fun noServerHintAfterTwoMinutes() {
        var t = 0L
        val h = NoServerHint { t }
        assertEquals("connecting", h.shown("connecting"))
        // onState returns the delay until the hint is due: 120 000 ms from the first connecting.
        assertEquals(120_000L, h.onState("connecting"))
        t = 90_000
        // An error keeps the original start, so 90 s in leaves 30 000 ms.
        assertEquals(30_000L, h.onState("error"))
        assertEquals("error", h.shown("error"))
        t = 120_000
        assertNull(h.onState("connecting"))
        assertEquals("noServer", h.shown("connecting"))
        // With the network missing, the plain state is shown even after two minutes.
        assertEquals("connecting", h.shown("connecting", networkMissing = true))
        // waitingNetwork clears the timer, so connecting at 130 s starts a new two minutes.
        assertNull(h.onState("waitingNetwork"))
        assertEquals("connecting", h.shown("connecting"))
        t = 130_000
        assertEquals(120_000L, h.onState("connecting"))
        assertNull(h.onState("connected"))
        h.onState("connecting")
        // newSession clears the pending start, so the hint is not shown even at 400 s.
        h.newSession()
        t = 400_000
        assertEquals("connecting", h.shown("connecting"))
    }
}
