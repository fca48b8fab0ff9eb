package com.torrezo.lama_core

/** Remembers the latest admitted start id. */
internal class StartLedger {
    /**
     * Volatile so stillCurrent on another thread sees the newest start id.
     */
    @Volatile
    private var last = 0

    /** Record [startId] as the current ticket, then run [goForeground]. */
    fun begin(startId: Int, goForeground: () -> Unit) {
        // Stored before goForeground runs, so ticket checks made during it already see this id.
        last = startId
        goForeground()
    }

    /**
     * The id as of this call; any later begin makes it stale.
     */
    fun finishTicket(): Int = last

    /** True only while [ticket] is still the latest admitted start id. */
    fun stillCurrent(ticket: Int): Boolean = ticket == last
}
