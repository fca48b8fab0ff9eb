package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ongoing notification follows the state, paced and watched. */
class NotificationSyncTest {
    private var now = 0L
    private val queue = mutableListOf<Pair<Long, () -> Unit>>()
    private var shownText: String? = null
    private var broken = false
    private val posts = mutableListOf<String>()
    private val sync = NotificationSync(
        now = { now },
        schedule = { delay, task -> queue += (now + delay) to task },
        shown = { if (broken) error("no notification service") else shownText },
        post = { posts += it; shownText = it },
    )

    private fun runUntil(t: Long) {
        while (true) {
            val next = queue.minByOrNull { it.first }?.takeIf { it.first <= t } ?: break
            queue.remove(next)
            now = next.first
            next.second()
        }
        now = t
    }

    @Test
    fun pacedCoalescedAndWatched() {
        sync.stateChanged("ignored")
        runUntil(1_000)
        sync.foregroundEntered("connecting")
        runUntil(1_699)
        assertEquals(emptyList<String>(), posts)
        runUntil(1_700)
        assertEquals(listOf("connecting"), posts)
        // Changes inside the gap coalesce: only the latest is posted, 700 ms after the last post.
        runUntil(2_000)
        sync.stateChanged("connected")
        runUntil(2_100)
        sync.stateChanged("error")
        runUntil(2_399)
        assertEquals(listOf("connecting"), posts)
        runUntil(2_400)
        assertEquals(listOf("connecting", "error"), posts)
        // Within the watch window a shown text that drifted is put back.
        runUntil(4_000)
        shownText = "other"
        runUntil(4_500)
        assertEquals(listOf("connecting", "error", "error"), posts)
        // After the window nothing is pending and nothing more is posted.
        runUntil(20_000)
        assertTrue(queue.isEmpty())
        shownText = "other"
        sync.stop()
        sync.stateChanged("connected")
        runUntil(30_000)
        assertEquals(3, posts.size)
        // A shown text that cannot be read counts as matching.
        broken = true
        sync.foregroundEntered("connected")
        runUntil(31_000)
        assertEquals(3, posts.size)
        broken = false
        runUntil(32_000)
        assertEquals("connected", posts.last())
    }
}
