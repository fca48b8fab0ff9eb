package com.torrezo.lama_core

/** Holds a pending deadline and passes it to [send] through [run]: when it is set,
 *  and when a line to carry it opens. An expired outcome clears it. */
class DeadlineRelay(
    private val run: (Runnable) -> Unit,
    private val send: (Long?) -> Unit,
) {
    private val pending = PendingDeadline()

    companion object {
        /** The outcome that clears the held deadline in [onOutcome]. */
        const val OUTCOME_EXPIRED = "expired"
    }

    fun current(): Long? = pending.current()

    fun clear() = pending.clear()

    fun set(elapsed: Long?) {
        pending.set(elapsed)
        // The runnable reads the held value when it runs, so a later set or clear made before it
        // runs wins.
        run(Runnable { send(pending.current()) })
    }

    /** Sends the held deadline, if any, once a line to carry it exists. */
    fun lineOpened() {
        run(Runnable {
            val held = pending.current()
            // When no deadline is held, a newly opened line is sent nothing.
            if (held != null) send(held)
        })
    }

    /** An expired outcome clears the held deadline. */
    fun onOutcome(outcome: String?) {
        // Any other outcome, including null, keeps the deadline.
        if (outcome == OUTCOME_EXPIRED) pending.clear()
    }
}
