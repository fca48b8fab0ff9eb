package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pending deadline reaches the service when set and when a line opens. */
class DeadlineRelayTest {
    @Test
    fun sendsHeldValueUntilExpired() {
        val queued = mutableListOf<Runnable>()
        val sent = mutableListOf<Long?>()
        val relay = DeadlineRelay({ queued += it }, { sent += it })
        fun drain() = queued.toList().also { queued.clear() }.forEach { it.run() }
        relay.lineOpened()
        drain()
        assertEquals(emptyList<Long?>(), sent)
        // Each runnable reads the value held when it runs.
        relay.set(5)
        relay.set(7)
        drain()
        relay.lineOpened()
        drain()
        assertEquals(listOf<Long?>(7, 7, 7), sent)
        relay.onOutcome(null)
        relay.onOutcome("disconnected")
        assertEquals(7L, relay.current())
        relay.onOutcome(DeadlineRelay.OUTCOME_EXPIRED)
        assertNull(relay.current())
        relay.lineOpened()
        drain()
        assertEquals(3, sent.size)
        // Setting no deadline sends null, so the service drops its own.
        relay.set(null)
        drain()
        assertEquals(listOf<Long?>(7, 7, 7, null), sent)
    }
}
