package com.torrezo.lama_core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Single-thread executor for summary writes so a slow disk never blocks the producer.
 * Each task is serialized; exceptions are swallowed so they never escape the dedicated thread.
 *
 * [close] initiates a bounded shutdown: pending tasks drain up to 500ms, then the thread is
 * left to finish on its own.
 */
class SessionSummaryWriter(private val queue: SessionSummaryQueue) {
    private companion object {
        /** Bounded wait for a graceful close. */
        const val CLOSE_WAIT_MS = 500L
    }

    /**
     * One thread runs writes in submission order.
     */
    private val thread = Executors.newSingleThreadExecutor { r -> Thread(r, "lama-summary") }

    /** Queue [record] on the write thread (bounded disk, see [SessionSummaryQueue]). */
    fun write(record: JSONObject) = later { queue.add(record) }

    /** Run [task] on the ordered write thread, or inline once the executor rejects it. */
    fun later(task: () -> Unit) {
        try {
            // Wrapped in run so a throwing task never escapes into the executor.
            thread.execute { run(task) }
        } catch (_: RejectedExecutionException) {
            run(task)   // writer already shut down: stay best-effort and never escape the caller
        }
    }

    /**
     * Initiates a bounded shutdown on the writer thread. Queued summary writes drain in order
     * up to [CLOSE_WAIT_MS]; later producers run their task inline.
     */
    fun close() {
        // Queued tasks still run, but new submissions are rejected, so later write() calls run
        // inline on the caller.
        thread.shutdown()
        // Returns after the wait whether or not the queue drained; an interrupt only ends the wait
        // early.
        try { thread.awaitTermination(CLOSE_WAIT_MS, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {}
    }

    /**
     * True only after shutdown once every queued task has finished.
     */
    fun terminated(): Boolean = thread.isTerminated

    private fun run(task: () -> Unit) {
        // Only Exception is caught; an Error still propagates.
        try { task() } catch (_: Exception) {}   // best-effort: a failed summary must never escape
    }
}
