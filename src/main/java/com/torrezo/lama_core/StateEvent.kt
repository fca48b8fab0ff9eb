package com.torrezo.lama_core

/** One state transition as a single log line. */
object StateEvent {
    /** `session` is logged as the generation; whitespace runs in [reason] become dashes. */
    fun line(from: String, to: String, reason: String, desired: Boolean, session: Long): String {
        // For example, "  link  lost " becomes "link-lost", and a blank reason logs as "reason=".
        val reasonLabel = reason.trim().replace(Regex("\\s+"), "-")
        return "state $from→$to reason=$reasonLabel desired=$desired gen=$session"
    }
}
