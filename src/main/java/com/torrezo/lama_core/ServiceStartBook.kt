package com.torrezo.lama_core

import org.json.JSONObject

/**
 * Book of Lama_Core's own service starts: each start becomes a JSON entry,
 * and a resuming start stays open until its session connects, ends, or is
 * superseded.
 */
internal class ServiceStartBook(
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    private val process: String,
    private val newId: () -> String = ::randomStartId,
) {
    companion object {
        const val VERSION = 1
        const val REACHED_CONNECTED = "connected"
        const val REACHED_FAILED = "failed"
        const val REACHED_KILLED = "killed"

        /**
         * Same text as REACHED_CONNECTED, but this one is the phase name matched in onPhase.
         */
        private const val CONNECTED = "connected"

        /** Phases that close an open entry as failed. */
        private val ENDS = setOf("disconnected", "terminalError")

        fun triggerWord(t: StartRequest.Trigger): String = when (t) {
            StartRequest.Trigger.SYSTEM_RESTART -> "system_restart"
            StartRequest.Trigger.ALWAYS_ON -> "always_on"
        }
        fun planWord(p: ResumePlan): String = when (p) {
            ResumePlan.RESUME -> "resume"
            ResumePlan.NOTHING -> "nothing"
            ResumePlan.ASK_FOR_APP -> "ask_for_app"
        }
    }

    private var open: JSONObject? = null
    private var openSession: Long = 0
    private var openedAt: Long = 0

    /**
     * Records a start. Closes any still-open entry as failed and returns
     * the closed entries followed by the new one; only a
     * [ResumePlan.RESUME] with a session stays open.
     */
    @Synchronized
    fun began(
        trigger: StartRequest.Trigger,
        foregroundRefusal: String?,
        plan: ResumePlan,
        session: Long?,
    ): List<JSONObject> {
        // clock() measures tookMs; wallClock() only stamps atMs.
        val now = clock()
        val closed = mutableListOf<JSONObject>()
        // A start while an entry is still open ends that entry as failed, listed before the new
        // one.
        close(REACHED_FAILED, now)?.let { closed.add(it) }
        val entry = JSONObject()
            .put("v", VERSION).put("id", newId()).put("proc", process)
            .put("trigger", triggerWord(trigger))
            .put("atMs", wallClock())
            .put("fgOk", foregroundRefusal == null)
            .put("plan", planWord(plan))
            .put("closed", false)
        foregroundRefusal?.let { entry.put("fgError", it) }
        if (plan == ResumePlan.RESUME && session != null) {
            entry.put("session", session)
            open = entry
            openSession = session
            openedAt = now
        } else {
            // Overwrites the false set above; only an entry kept open stays unclosed.
            entry.put("closed", true)
        }
        // A copy, so callers cannot change the entry this book keeps open.
        closed.add(JSONObject(entry.toString()))
        return closed
    }

    /**
     * Closes the open entry: as connected when [session] connects, as
     * failed when it ends or when a different session reports.
     */
    @Synchronized
    fun onPhase(phase: String, session: Long): JSONObject? = when {
        open == null -> null
        // Checked before the phase: any report from another session, even "connected", closes the
        // entry as failed.
        session != openSession -> close(REACHED_FAILED, clock())
        phase == CONNECTED -> close(REACHED_CONNECTED, clock())
        phase in ENDS -> close(REACHED_FAILED, clock())
        else -> null
    }

    /**
     * Returns a closed copy; e.g. opened at 1000 and closed at 3500 gives tookMs 2500.
     */
    private fun close(reached: String, now: Long): JSONObject? {
        val entry = open ?: return null
        open = null
        return JSONObject(entry.toString())
            .put("closed", true)
            .put("reached", reached)
            .put("tookMs", now - openedAt)
    }
}
