package com.torrezo.lama_core

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Durable, bounded holding area for session summaries.
 * Each summary is written atomically (temporary file + rename) and dropped oldest-first
 * once more than [MAX_KEPT] wait. A corrupt entry is cleaned up like any other.
 */
class SessionSummaryQueue(private val dir: File) {
    companion object {
        /** Bounded depth. */
        const val MAX_KEPT = 8
        const val DIR = "session-summaries"
    }

    private val sequence = AtomicInteger()

    fun add(record: JSONObject) {
        dir.mkdirs()
        // Millisecond key + in-process sequence keeps lexicographic order == arrival order.
        val key = "%013d-%03d".format(System.currentTimeMillis(), sequence.getAndIncrement() % 1000)
        // Writing to .tmp and then renaming means records(), which lists only .json, never sees a
        // half-written summary.
        val tmp = File(dir, "$key.tmp")
        tmp.writeText(record.toString())
        // If the rename fails, the summary is dropped rather than left behind as a stray .tmp
        // file.
        if (!tmp.renameTo(File(dir, "$key.json"))) tmp.delete()
        val held = records()
        // Names sort oldest first, so dropping the head keeps the newest MAX_KEPT; with 10 held, 2
        // are deleted.
        held.take((held.size - MAX_KEPT).coerceAtLeast(0)).forEach { it.delete() }
    }

    /** Take every held summary (oldest first) and delete its file; unreadable entries are dropped. */
    fun take(): List<JSONObject> = records().mapNotNull { file ->
        val record = try { JSONObject(file.readText()) } catch (_: Exception) { null }
        // The file is deleted even when parsing failed, so a corrupt entry is never read again.
        file.delete()
        record
    }

    /**
     * A missing directory gives an empty list.
     */
    private fun records(): List<File> =
        dir.listFiles { file -> file.name.endsWith(".json") }?.sortedBy { it.name }.orEmpty()
}
