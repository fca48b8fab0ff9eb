package com.torrezo.lama_core

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The core's status and log lines, told to whoever listens in this process. Lines also go to
 * android.util.Log. Listeners may be called from any thread.
 */
object LamaCoreEvents {
    private const val TAG = "LamaCore"

    interface Listener {
        fun onStatus(status: Map<String, Any?>) {}
        fun onLog(line: String) {}
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Builds the status maps; guarded by itself so statuses are told in the order they were made. */
    private val book = StatusBook()

    /** Told each status before the listeners, with its state and phase. */
    @Volatile var statusObserver: ((state: String, phase: String?) -> Unit)? = null

    fun listen(listener: Listener) {
        listeners += listener
    }

    fun unlisten(listener: Listener) {
        listeners -= listener
    }

    internal fun postStatus(state: String, message: String?, kind: String?, facts: SessionFacts) {
        synchronized(book) {
            val status = book.status(state, message, kind, facts)
            statusObserver?.invoke(state, facts.phase)
            listeners.forEach { it.onStatus(status) }
        }
    }

    /** Adds the selected server's tag to the last status; told only while connected. */
    fun updateServerTag(tag: String?) {
        synchronized(book) {
            val status = book.serverTag(tag) ?: return
            listeners.forEach { it.onStatus(status) }
        }
    }

    /** A new service instance starts from no status. */
    fun startOver() {
        synchronized(book) { book.forget() }
    }

    /**
     * [toApp] false keeps the line in android.util.Log only (for details such as exception
     * messages); [low] logs it at debug level.
     */
    fun postLog(line: String, toApp: Boolean = true, low: Boolean = false) {
        if (low) Log.d(TAG, line) else Log.i(TAG, line)
        if (toApp) listeners.forEach { it.onLog(line) }
    }

    /** An event line (state changes, geo, transports, the core's journal). */
    fun postEvent(line: String) {
        Log.i(TAG, line)
        listeners.forEach { it.onLog(line) }
    }
}
