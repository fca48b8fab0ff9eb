package com.torrezo.lama_core

/**
 * The "silence" trigger: when apps keep SENDING through the tun but the server has answered
 * NOTHING for a while, a probe is worth taking. Everything here is bookkeeping in times and
 * counters handed in by the caller, so the rules are tested without a clock.
 * Probes are rate-limited by an exponential cooldown.
 */
class SilenceWatch(
    private val silenceMs: Long = SILENCE_MS,
    private val staleMs: Long = STALE_MS,
    private val cooldownBaseMs: Long = COOLDOWN_BASE_MS,
    private val cooldownMaxMs: Long = COOLDOWN_MAX_MS,
    /** Minimum age of the newest server reply before silence overrides the cooldown. */
    private val serverSilentMs: Long = SERVER_SILENT_MS,
) {
    /**
     * Cleared when tick fires, and re-armed only by reset(), which includes any tick where the
     * server answered, so there is one probe per stretch of silence.
     */
    private var armed = true
    private var lastSentAt: Long? = null
    private var sendTicks = 0
    /**
     * Start of the current unanswered sending streak; null means no demand.
     */
    private var unansweredSince: Long? = null
    /**
     * MIN_VALUE means no cooldown, since every now is at or after it.
     */
    private var quietUntil = Long.MIN_VALUE
    /**
     * Doubles after each answered probe up to cooldownMaxMs: with the defaults that is 60s, 120s,
     * 240s, 300s, 300s.
     */
    private var cooldownMs = cooldownBaseMs
    /** Time of the newest server reply this session; `null` means the server never answered. */
    private var lastAnsweredAt: Long? = null

    /**
     * Leaves armed and the cooldown untouched; reset() also re-arms.
     */
    private fun clearDemand() {
        unansweredSince = null
        sendTicks = 0
        lastSentAt = null
    }

    /** Drop any pending demand and re-arm the trigger. */
    fun reset(): Unit = synchronized(this) {
        clearDemand()
        armed = true
    }

    /** A new tunnel session starts: prior probes and silence history no longer apply. */
    fun newSession(): Unit = synchronized(this) {
        reset()
        quietUntil = Long.MIN_VALUE
        cooldownMs = cooldownBaseMs
        lastAnsweredAt = null
    }

    /** A probe was answered: reset progress tracking and start a cooldown (exponential backoff). */
    fun probeAnswered(now: Long): Unit = synchronized(this) {
        reset()
        // The probe's answer counts as the newest server reply.
        lastAnsweredAt = now
        // The current length applies before doubling: a first answered probe at t keeps quiet
        // until t+60s.
        quietUntil = now + cooldownMs
        cooldownMs = minOf(cooldownMs * 2, cooldownMaxMs)
    }

    /**
     * One supervisor tick. [appsSent]: outbound traffic this tick. [serverAnswered]: server→app
     * traffic this tick. Returns true when the caller should take a probe NOW.
     */
    fun tick(now: Long, appsSent: Long, serverAnswered: Long): Boolean = synchronized(this) {
        // Server traffic in a tick wins over sends in the same tick.
        if (serverAnswered > 0) {
            // Answered: end the wait immediately and start again from a fresh baseline.
            reset(); lastAnsweredAt = now; return false
        }
        if (appsSent > 0) {
            lastSentAt = now
            sendTicks++
            if (unansweredSince == null) unansweredSince = now
        }
        // Demand must be recent: no send yet, or a send gap longer than staleMs, clears it.
        val lastSend = lastSentAt
        // With staleMs 15000 and the last send at 10000, a tick at 25001 clears the demand, while
        // one at 25000 keeps it.
        if (lastSend == null || now - lastSend > staleMs) { clearDemand(); return false }
        val since = unansweredSince ?: return false
        // With the defaults, sends at 0 and 1000 give since=0 and 2 ticks, so it fires at
        // now=15000 because the gap of 14000 is within staleMs.
        if (!armed || sendTicks < MIN_SEND_TICKS || now - since < silenceMs) {
            return false
        }
        // While cooling down after a probe, fire only if the server has also been silent
        // for serverSilentMs.
        if (now < quietUntil && !serverSilent(now)) return false
        // Disarms so later silent ticks don't fire again until something calls reset().
        armed = false
        return true
    }

    private fun serverSilent(now: Long): Boolean {
        val last = lastAnsweredAt ?: return true   // never answered counts as silent
        // With the last reply at 0 and serverSilentMs 60000, the server counts as silent from
        // 60000 on.
        return now - last >= serverSilentMs
    }

    companion object {
        /** Unanswered sending at least this long triggers a probe. */
        const val SILENCE_MS = 15_000L
        /** Send gap after which the demand is considered gone. */
        const val STALE_MS = 15_000L
        /** Minimum number of sending ticks before a probe. */
        const val MIN_SEND_TICKS = 2
        /** After an answered probe, at least this much time must pass before probing again. */
        const val COOLDOWN_BASE_MS = 60_000L
        /**
         * Upper bound for the doubling cooldown.
         */
        const val COOLDOWN_MAX_MS = 300_000L
        /** How stale the newest server reply must be for silence to fire
         *  regardless of probe cooldown. */
        const val SERVER_SILENT_MS = 60_000L
    }
}
