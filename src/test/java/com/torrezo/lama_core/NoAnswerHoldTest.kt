package com.torrezo.lama_core

import com.torrezo.lama_core.NoAnswerHold.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Restart or hold when the server never answers, and when a hold lets go. */
class NoAnswerHoldTest {
    @Test
    fun restartHoldAndRelease() {
        val h = NoAnswerHold()
        assertEquals(Action.NONE, h.tick(0, 1))
        assertEquals(Action.RESTART, h.onNoAnswer(0))
        assertEquals(Action.HOLD, h.onNoAnswer(240_000))
        assertTrue(h.isHolding)
        // Three answered ticks within 10 s release; older ones drop out of the window.
        assertEquals(Action.NONE, h.tick(241_000, 1))
        assertEquals(Action.NONE, h.tick(252_000, 1))
        assertEquals(Action.NONE, h.tick(253_000, 1))
        assertEquals(Action.NONE, h.tick(254_000, 0))
        assertEquals(Action.RELEASE, h.tick(255_000, 1))
        assertFalse(h.isHolding)
        // The restart gap survives a release.
        assertEquals(Action.HOLD, h.onNoAnswer(260_000))
        assertEquals(Action.NONE, h.tick(299_999, 0))
        assertEquals(Action.RESTART, h.tick(300_000, 2))
        assertFalse(h.isHolding)
        // A passed gap while not holding restarts nothing by itself.
        assertEquals(Action.NONE, h.tick(600_000, 0))
        assertEquals(Action.RESTART, h.onNoAnswer(600_000))
        assertEquals(Action.HOLD, h.onNoAnswer(600_001))
        h.forget()
        assertFalse(h.isHolding)
        assertEquals(Action.RESTART, h.onNoAnswer(600_002))
    }
}
