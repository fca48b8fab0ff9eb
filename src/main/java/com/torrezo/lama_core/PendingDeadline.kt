package com.torrezo.lama_core

/** A thread-safe holder for a pending elapsed-time deadline. */
class PendingDeadline {
    /**
     * Null means no deadline is pending; every access holds the instance lock.
     */
    private var deadline: Long? = null

    @Synchronized
    fun set(elapsedDeadline: Long?) { deadline = elapsedDeadline }

    @Synchronized
    fun clear() { deadline = null }

    @Synchronized
    fun current(): Long? = deadline
}
