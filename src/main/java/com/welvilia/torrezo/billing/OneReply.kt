package com.welvilia.torrezo.billing

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Guards a one-shot callback reply: only the first [send] reaches the callback.
 */
internal class OneReply<T>(private val reply: (T) -> Unit) {
    private val sent = AtomicBoolean(false)

    /** @return `true` if this call actually delivered the value. */
    fun send(value: T): Boolean {
        // The atomic swap makes the first sender win, even when callers race on different threads.
        if (!sent.compareAndSet(false, true)) return false
        reply(value)
        return true
    }
}
