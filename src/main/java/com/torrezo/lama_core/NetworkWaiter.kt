package com.torrezo.lama_core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets a caller wait for the network to come back without missing an arrival
 * that races its own check. Call [waitUnlessCame] to register the waiter; the
 * network's arrival calls [networkCame], which succeeds at most once per wait.
 */
class NetworkWaiter {
    private val waiting = AtomicBoolean(false)

    /** Registers the waiter, then checks [networkNow]. Returns true when the
     *  network is already there and the waiter was taken back here, so no
     *  [networkCame] pass will follow. */
    fun waitUnlessCame(networkNow: () -> Boolean): Boolean {
        // Set before checking. An arrival racing the check then either finds the flag in
        // networkCame or is seen by networkNow.
        waiting.set(true)
        // Both sides clear the flag with compareAndSet, so exactly one of them wins the arrival.
        return networkNow() && waiting.compareAndSet(true, false)
    }

    /** The network just came back. True only for the one pass a registered waiter gets. */
    fun networkCame(): Boolean = waiting.compareAndSet(true, false)

    /** Drops any registered waiter. */
    fun cancel() { waiting.set(false) }
}
