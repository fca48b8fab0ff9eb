package com.torrezo.lama_core

/**
 * Decides when to probe for a frozen tunnel. Each session the first check comes after
 * [firstMs], later ones every [intervalMs]. A due check on an interactive device asks for a
 * probe unless the downlink counted since the last check reached [busyBytes].
 *
 * Pure decision logic: a host starts a new window at every session, ticks while active, and
 * runs the probe only when tick returns true.
 */
class FreezeWatch(
    private val firstMs: Long = FIRST_MS,
    private val intervalMs: Long = INTERVAL_MS,
    /** Downlink this large since the last check means the link is busy: no probe needed. */
    private val busyBytes: Long = BUSY_BYTES,
) {
    private var dueAt: Long? = null
    private var downlink = 0L

    fun newSession(now: Long) = synchronized(this) {
        dueAt = now + firstMs
        downlink = 0L
    }

    /** Adds [serverDownlink] to the window's count. True when a check is due on an interactive
     *  device and the window's downlink stayed below [busyBytes]; a due check starts the next
     *  window. Before the first session nothing is counted. */
    fun tick(now: Long, interactive: Boolean, serverDownlink: Long): Boolean = synchronized(this) {
        // Returns false before newSession, and downlink is not counted.
        val due = dueAt ?: return false
        // Downlink keeps accumulating while the device is not interactive or the check is not yet
        // due.
        downlink += serverDownlink
        // A non-interactive device leaves the check due, and it fires on the first interactive
        // tick.
        if (!interactive || now < due) return false
        // BUSY_BYTES is 2 × 1024 × 1024. Reaching it exactly counts as busy.
        val busy = downlink >= busyBytes
        // The next check is measured from now, not from the missed due time. A busy window still
        // starts the next window.
        dueAt = now + intervalMs
        downlink = 0L
        !busy
    }

    companion object {
        const val FIRST_MS = 60_000L
        const val INTERVAL_MS = 5 * 60_000L
        const val BUSY_BYTES = 2_097_152L
    }
}
