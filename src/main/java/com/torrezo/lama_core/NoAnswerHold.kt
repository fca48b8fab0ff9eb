package com.torrezo.lama_core

/**
 * What to do when attempts end without the server ever answering, and when to
 * let a hold go again. A restart is allowed at most once per [restartGapMs];
 * a second no-answer inside that gap holds instead. A hold is released once the
 * server answered on [releaseTicks] ticks within [releaseWindowMs].
 */
class NoAnswerHold(
    private val restartGapMs: Long = RESTART_GAP_MS,
    private val releaseTicks: Int = RELEASE_TICKS,
    private val releaseWindowMs: Long = RELEASE_WINDOW_MS,
) {
    enum class Action {
        /** Nothing to do this tick. */
        NONE,

        /** Start over. */
        RESTART,

        /** Stand down. */
        HOLD,

        /** The server has been answering again for long enough to let the hold go. */
        RELEASE,
    }

    private var holding = false

    /** Last moment a restart was returned. */
    private var lastRestartAt: Long? = null

    /** Ticks at which the server answered while holding. */
    private val answeredAt = ArrayDeque<Long>()

    /**
     * Synchronized getter so reads see writes made by the synchronized methods.
     */
    @get:Synchronized
    val isHolding: Boolean
        get() = holding

    /**
     * Called when attempts end with no answer from the server.
     *
     * @return RESTART when no restart happened within the gap, else HOLD.
     */
    @Synchronized
    fun onNoAnswer(now: Long): Action {
        val last = lastRestartAt
        // Restart at 0: no-answer at 4 min holds, at 6 min restarts again.
        return if (last != null && now - last < restartGapMs) {
            // A restart happened recently and nothing came of it.
            holding = true
            // Only answers given during this hold count toward its release.
            answeredAt.clear()
            Action.HOLD
        } else {
            lastRestartAt = now
            drop()
            Action.RESTART
        }
    }

    /**
     * Called on every tick; [serverAnswered] > 0 when the server answered since
     * the last one.
     *
     * @return RELEASE when a hold should be let go, RESTART when the gap since
     * the last restart has passed while holding, NONE otherwise.
     */
    fun tick(now: Long, serverAnswered: Long): Action = synchronized(this) {
        // A gap passing while not holding returns nothing. Only onNoAnswer restarts then.
        if (!holding) return@synchronized Action.NONE
        if (serverAnswered > 0) {
            answeredAt.addLast(now)
            // Keep only the answers inside the release window.
            while (now - answeredAt.first() > releaseWindowMs) answeredAt.removeFirst()
            if (answeredAt.size >= releaseTicks) {
                drop()
                return@synchronized Action.RELEASE
            }
        }

        // Still holding after a whole gap: try a restart again.
        val last = lastRestartAt
        // Answers fewer than releaseTicks do not stop this. A hold begun at 4 min restarts on the
        // first tick at or after 5 min.
        if (last != null && now - last >= restartGapMs) {
            lastRestartAt = now
            drop()
            Action.RESTART
        } else {
            Action.NONE
        }
    }

    /**
     * Keeps lastRestartAt, so the restart gap still applies after a release.
     */
    @Synchronized
    fun drop() {
        holding = false
        answeredAt.clear()
    }

    /** Clears the hold and the restart gap. */
    @Synchronized
    fun forget() {
        drop()
        lastRestartAt = null
    }

    companion object {
        /** Minimum time between two restarts. */
        const val RESTART_GAP_MS = 5 * 60_000L

        /** Answered ticks, within [RELEASE_WINDOW_MS], needed to end a hold. */
        const val RELEASE_TICKS = 3
        const val RELEASE_WINDOW_MS = 10_000L
    }
}
