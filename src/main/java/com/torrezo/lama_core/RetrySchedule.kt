package com.torrezo.lama_core

/**
 * When the service dials again, and when it stops trying.
 */
class RetrySchedule(
    /** Monotonic milliseconds. */
    private val clock: () -> Long,
) {
    private var failures = 0

    /** When the current run of failures began. */
    private var failingSince = 0L
    private val networksTried = HashSet<Any>()

    /** Delay before the next dial, and count this failure. */
    @Synchronized
    fun nextDelayMs(): Long {
        val now = clock()
        // The first failure of a run starts the clock for the slow phase.
        if (failures == 0) failingSince = now
        // Failures 0 to 6 wait 1, 2, 4, 8, 16, 30, 60 s; 60 s repeats until 10 minutes in, then
        // every wait is 300 s.
        val delay = if (now - failingSince >= SLOW_AFTER_MS) {
            SLOW_MS
        } else {
            val step = failures.coerceAtMost(QUICK_MS.size - 1)
            QUICK_MS[step]
        }
        failures++
        return delay
    }

    /** A session came up: the next problem starts over at the beginning. */
    @Synchronized
    fun cameUp() {
        // failingSince is left alone; the next nextDelayMs() resets it because failures is 0.
        failures = 0
        networksTried.clear()
    }

    /**
     * Returns true when a network change should restart the backoff: only
     * while the core is down, and only for a network not tried before in
     * this run of failures.
     */
    @Synchronized
    fun networkChanged(left: Any?, network: Any, coreDown: Boolean): Boolean {
        if (!coreDown) return false
        // The network being left counts as tried, so switching back to it restarts nothing.
        if (left != null) networksTried.add(left)
        if (!networksTried.add(network)) return false
        // With failures at zero, the next delay also restarts the slow-phase clock.
        failures = 0
        return true
    }

    /**
     * What the retry loop does after a dial produced no session.
     */
    fun next(
        kind: String?,
        networkMissing: Boolean,
        networkJustCame: Boolean = false,
    ): NextTry = when {
        endsTries(kind) -> NextTry.End
        networkMissing -> NextTry.WaitForNetwork
        // A network that just came up is tried right away.
        networkJustCame -> NextTry.After(0L)
        else -> NextTry.After(nextDelayMs())
    }

    companion object {
        /** Status kinds that end the retry loop rather than extend it. */
        fun endsTries(kind: String?): Boolean = kind == "configInvalid"

        /**
         * Quick delays, one per failure; the last one repeats until the
         * schedule moves to [SLOW_MS] after [SLOW_AFTER_MS].
         */
        val QUICK_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 16_000, 30_000, 60_000)
        const val SLOW_AFTER_MS = 10 * 60_000L
        const val SLOW_MS = 300_000L
    }
}
