package com.torrezo.lama_core

/**
 * Keeps the ongoing VPN notification in step with the connection state
 * while the app is in the foreground.
 *
 * Many state emissions can arrive in a short time, while the notification
 * moves at most once per [minGapMs]. For [watchMs] after the last state
 * change the shown text keeps being compared with the latest state.
 */
class NotificationSync(
    private val now: () -> Long,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val shown: () -> String?,
    private val post: (String) -> Unit,
    private val minGapMs: Long = MIN_GAP_MS,
    private val watchMs: Long = WATCH_MS,
) {
    private var active = false
    private var latest: String? = null
    private var ticking = false
    private var watchUntil: Long = 0
    // Far enough in the past that the first post is never held back.
    private var lastPostAt: Long = Long.MIN_VALUE / 2

    /** Session established (or resumed): posting may begin. */
    fun foregroundEntered(state: String) {
        active = true
        latest = state
        // Pace the first post from now.
        lastPostAt = now()
        watchUntil = lastPostAt + watchMs
        // Since lastPostAt is now, the first post comes no sooner than minGapMs after entering.
        scheduleTick(minGapMs)
    }

    /** A state with changed presentation arrived; replaces anything pending. */
    fun stateChanged(state: String) {
        if (!active) return
        latest = state
        // Slide the watch window forward with every change.
        watchUntil = now() + watchMs
        settle()
    }

    /** Session ended: stop posting, drop pending. */
    fun stop() {
        active = false
        latest = null
    }

    private fun scheduleTick(delayMs: Long) {
        // Only one tick is pending at a time; a request made while one is pending is dropped, even
        // one with a shorter delay.
        if (ticking) return
        ticking = true
        schedule(delayMs) {
            ticking = false
            // stop() cancels nothing, so a tick already scheduled still fires and does nothing.
            if (active) settle()
        }
    }

    private fun settle() {
        val text = latest ?: return
        val now = now()
        // If reading the shown text throws, it counts as matching and nothing is posted this
        // round.
        val differs = try {
            shown() != text
        } catch (_: Exception) {
            false
        }
        if (differs) {
            // E.g. last post at 1000, gap 700, now 1300: wait is 400, so settle again then.
            val wait = lastPostAt + minGapMs - now
            if (wait > 0) {
                scheduleTick(wait)
                return
            }
            post(text)
            lastPostAt = now
        }
        // Keep checking until the watch window ends.
        if (now < watchUntil) scheduleTick(minGapMs)
    }

    companion object {
        const val MIN_GAP_MS: Long = 700
        const val WATCH_MS: Long = 6_000
    }
}
