package com.torrezo.lama_core

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Trim callbacks free Go memory only at pressure levels, once loaded, at most once a minute. */
class GoMemoryGateTest {
    @Test
    fun trimRuleLevelsAndSpacing() {
        assertEquals(listOf(10, 15, 40, 60, 80), (0..100).filter { TrimRule.freeNow(it, 0, null) })
        assertFalse(TrimRule.freeNow(80, 59_999, 0))
        assertTrue(TrimRule.freeNow(80, 60_000, 0))
    }

    @Test
    fun gateFreesOffThreadOnceLoaded() {
        val gate = GoMemoryGate()
        val freed = CountDownLatch(1)
        assertFalse(gate.onTrim(80, 0) { freed.countDown() })
        assertTrue(gate.load())
        assertFalse(gate.load())
        val caller = Thread.currentThread()
        var freeThread: Thread? = null
        assertTrue(gate.onTrim(80, 0) { freeThread = Thread.currentThread(); freed.countDown() })
        assertTrue(freed.await(2, TimeUnit.SECONDS))
        assertTrue(freeThread != null && freeThread !== caller)
        assertFalse(gate.onTrim(80, 59_999) {})
        // A failing free is swallowed and still counts toward the spacing.
        assertTrue(gate.onTrim(15, 60_000) { error("boom") })
        assertFalse(gate.onTrim(15, 119_999) {})
        assertTrue(gate.onTrim(15, 120_000) {})
    }
}
