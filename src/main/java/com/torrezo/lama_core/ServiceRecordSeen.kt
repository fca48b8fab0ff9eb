package com.torrezo.lama_core

/** A service record as seen from outside: its pid (0 when not alive) and
 *  when a restart is pending (0 when none). */
internal class ServiceRecordSeen(val pid: Int, val restartingAt: Long) {
    /**
     * Zero is the only "not alive" value; any other pid counts as alive.
     */
    val alive get() = pid != 0
    val restartPending get() = restartingAt != 0L
}
