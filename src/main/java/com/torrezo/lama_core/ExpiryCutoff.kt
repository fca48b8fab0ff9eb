package com.torrezo.lama_core

/**
 * Expiry cutoff: decides when to check a subscription deadline and when to stop the tunnel.
 *
 * After the deadline plus [graceMs] a due check asks for a probe. An answered probe pushes the
 * next check out along [recheckMs] (1/2/5/10 minutes); two unanswered probes in a row stop.
 * All times are on the elapsed-realtime clock; [Companion.elapsedOf] and [Companion.wallOf]
 * convert to and from wall-clock time. Produces, persists, and clears nothing.
 */
class ExpiryCutoff(
    private val graceMs: Long = GRACE_MS,
    private val recheckMs: List<Long> = RECHECK_MS,
    private val flowWindowMs: Long = FLOW_WINDOW_MS,
) {
    /** What the caller must do; the class never touches the tunnel itself. */
    enum class Step {
        NONE,
        PROBE,

        /** Probes went unanswered twice in a row: stop now. */
        STOP,

        /** Blocked past [STUCK_MS] with the core down on two checks: stop without a probe answer. */
        STOP_UNPROVEN,
    }

    private var deadline: Long? = null
    private var nextCheckAt: Long? = null
    private var rechecks = 0
    private var failedProbes = 0
    private var blockedSince: Long? = null
    private var blockedLastAt = 0L
    private var downStrikes = 0

    /**
     * Starts a fresh cycle and clears every count. A null deadline leaves nextCheckAt null, so
     * due() stays false until a deadline is set again. Example: deadline 1_000_000 gives the first
     * check at 1_030_000.
     */
    fun set(deadlineElapsed: Long?) = synchronized(this) {
        deadline = deadlineElapsed
        nextCheckAt = deadlineElapsed?.plus(graceMs)
        rechecks = 0
        failedProbes = 0
        blockedSince = null
        downStrikes = 0
    }

    /** The elapsed-clock deadline, or null. */
    val deadlineAt: Long? get() = synchronized(this) { deadline }

    /** Whether `now` (elapsedRealtime) is at or past the deadline. False when no deadline is loaded. */
    fun isPast(now: Long): Boolean = synchronized(this) {
        deadline?.let { now >= it } ?: false
    }

    fun due(now: Long): Boolean = synchronized(this) {
        nextCheckAt?.let { now >= it } ?: false
    }

    /**
     * Null when no check is scheduled. An overdue check gives 0, never a negative value.
     */
    fun untilDue(now: Long): Long? = synchronized(this) {
        nextCheckAt?.let { (it - now).coerceAtLeast(0L) }
    }

    /** Readiness decides whether a probe/stop may run. While waiting for a network there is no
     *  tunnel to probe, so the check is only pushed back. */
    fun decide(now: Long, state: Readiness): Step = synchronized(this) {
        // A call before the check is due changes no state.
        if (!due(now)) return Step.NONE
        // The blocked phase is cleared here too, so time spent without a network never counts
        // toward STUCK_MS.
        if (state.waitingNetwork) {
            blockedSince = null
            nextCheckAt = now + NOT_READY_RECHECK_MS
            return@synchronized Step.NONE
        }
        val readyAt = readyAt(state)
        // While the path is being checked, the tunnel counts as blocked even past readiness.
        if (!state.pathChecking && readyAt != null && now >= readyAt) {
            blockedSince = null
            // A downlink byte inside the flow window is liveness: skip the probe and reset the counts.
            if (state.lastDownlinkAt > 0L && now - state.lastDownlinkAt <= flowWindowMs) {
                failedProbes = 0
                downStrikes = 0
                recheckLater(now)
                return@synchronized Step.NONE
            }
            return@synchronized Step.PROBE
        }
        // This call also starts or continues the blocked phase and may reset downStrikes.
        val blockedFor = blockedFor(now, state)
        if (blockedFor >= STUCK_MS) {
            // Blocked too long: an alive core is enough to probe.
            if (state.coreUp) return@synchronized Step.PROBE
            // Core down: stop only on the second such check.
            if (++downStrikes >= PROBE_FAILS_TO_STOP) return@synchronized Step.STOP_UNPROVEN
            nextCheckAt = now + NOT_READY_RECHECK_MS
            return@synchronized Step.NONE
        }
        // Recheck once readiness or the stuck timeout arrives, at least 15s and at most 30s out.
        val warm = maxOf(now + NOT_READY_RECHECK_MS, readyAt ?: 0L)
        val stuck = maxOf(now + NOT_READY_RECHECK_MS, now + STUCK_MS - blockedFor)
        val retry = minOf(now + 30_000L, minOf(warm, stuck))
        nextCheckAt = retry
        Step.NONE
    }

    private fun blockedFor(now: Long, state: Readiness): Long {
        // Keep the old start of the blocked phase while checks stay close together and no
        // downlink arrived since it began.
        val blockedSince = this.blockedSince
        // A downlink at or after the phase start, or a gap over BLOCK_GAP_MS, begins a new phase.
        val amnestied = blockedSince != null &&
            now - blockedLastAt <= BLOCK_GAP_MS &&
            state.lastDownlinkAt < blockedSince
        // A repeat call at the same instant keeps the strikes already counted in this phase.
        if (!amnestied && blockedSince != now) downStrikes = 0
        // amnestied already implies blockedSince is non-null.
        val since = if (amnestied) blockedSince!! else now
        this.blockedSince = since
        blockedLastAt = now
        return now - since
    }

    /**
     * Earliest of the two readiness times, or null when neither applies. Example: connectedSince
     * 50_000, coreUpSince 10_000 and sessionSince 0 give min(80_000, 120_000) = 80_000.
     */
    private fun readyAt(state: Readiness): Long? {
        val network = state.connectedSince?.plus(WARMUP_MS)
        val core = state.coreUpSince
            ?.takeIf { state.coreUp }
            ?.let { maxOf(it + WARMUP_MS, state.sessionSince + BLOCKED_MS) }
        return listOfNotNull(network, core).minOrNull()
    }

    /**
     * A probe ran. Answered => reset the counts and re-check later along [recheckMs].
     * Unanswered => retry after [PROBE_AGAIN_MS]; twice in a row => stop now.
     */
    fun probed(now: Long, answered: Boolean): Step = synchronized(this) {
        // With no deadline loaded, a late probe result is ignored.
        if (deadline == null) return@synchronized Step.NONE
        if (answered) {
            failedProbes = 0
            downStrikes = 0
            blockedSince = null
            recheckLater(now)
            return@synchronized Step.NONE
        }
        // Only an answer, a recent downlink or set() clears failedProbes, so the failures need not
        // be back to back in time.
        if (++failedProbes >= PROBE_FAILS_TO_STOP) return@synchronized Step.STOP
        nextCheckAt = now + PROBE_AGAIN_MS
        Step.NONE
    }

    private fun recheckLater(now: Long) {
        // Index 0 gives 60s, 1 gives 120s, 2 gives 300s, and 3 or more gives 600s. recheckMs must
        // be non-empty.
        nextCheckAt = now + recheckMs[rechecks.coerceAtMost(recheckMs.lastIndex)]
        rechecks++
    }

    data class Readiness(
        val connectedSince: Long?,
        val coreUpSince: Long?,
        val coreUp: Boolean,
        val sessionSince: Long,
        val waitingNetwork: Boolean,
        val pathChecking: Boolean,
        val lastDownlinkAt: Long,
    )

    companion object {
        /** How long past the deadline to wait before the first check. */
        const val GRACE_MS = 30_000L

        /** Minimum time from session start before a running core counts as ready. */
        const val BLOCKED_MS = 120_000L

        /** Blocked this long, a check probes or counts a strike. */
        const val STUCK_MS = BLOCKED_MS

        /** Retry delay after an unanswered probe. */
        const val PROBE_AGAIN_MS = 15_000L
        /** A downlink byte this recent counts as liveness. */
        const val FLOW_WINDOW_MS = 10_000L
        /**
         * A not-ready recheck uses the same 15s as a retry after an unanswered probe.
         */
        const val NOT_READY_RECHECK_MS = PROBE_AGAIN_MS
        /** Checks further apart than this start a new blocked phase. */
        const val BLOCK_GAP_MS = 60_000L

        /** Time after connect or core-up before a probe may run. */
        const val WARMUP_MS = 30_000L

        /** Re-check delays after an answered probe; the last one repeats. */
        val RECHECK_MS: List<Long> = listOf(60_000L, 120_000L, 300_000L, 600_000L)

        /** Consecutive failures needed to stop. */
        const val PROBE_FAILS_TO_STOP = 2

        /** Converts a wall-clock deadline to the elapsed-realtime clock. */
        fun elapsedOf(wallDeadline: Long, wallNow: Long, elapsedNow: Long): Long =
            elapsedNow + (wallDeadline - wallNow)

        /** Converts an elapsed-realtime deadline to wall-clock time. */
        fun wallOf(elapsedDeadline: Long, wallNow: Long, elapsedNow: Long): Long =
            wallNow + (elapsedDeadline - elapsedNow)
    }
}
