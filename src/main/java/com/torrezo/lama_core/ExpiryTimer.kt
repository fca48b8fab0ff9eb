package com.torrezo.lama_core

/**
 * Two timers for the expiry check: an in-process one armed through [post] and an alarm at an
 * elapsed-realtime trigger armed through [alarm]. Both are cancelled before re-arming.
 */
class ExpiryTimer(
    private val elapsedNow: () -> Long,
    private val post: (Long) -> Unit,
    private val unpost: () -> Unit,
    private val alarm: (triggerAtElapsed: Long) -> Unit,
    private val unalarm: () -> Unit,
) {
    /** [untilDueMs] = [ExpiryCutoff.untilDue]; null = nothing due, so both timers are cancelled. */
    fun arm(untilDueMs: Long?) {
        // Clears any earlier post first, so at most one post is pending.
        unpost()
        // Nothing is due, so the alarm is cancelled as well.
        untilDueMs ?: run {
            unalarm()
            return
        }
        // An overdue check (0) still waits 1s, so the timers never fire at once.
        val delay = untilDueMs.coerceAtLeast(MIN_DELAY_MS)
        post(delay)
        // The alarm uses the same delay, so both timers target the same moment.
        alarm(elapsedNow() + delay)
    }

    fun disarm() {
        unpost()
        unalarm()
    }

    companion object {
        /** Shortest delay either timer is armed with. */
        const val MIN_DELAY_MS = 1_000L
    }
}
