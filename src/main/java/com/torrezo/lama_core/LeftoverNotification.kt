/*
 * Decides, from the service records seen, whether a leftover notification can be dismissed when a
 * line opens.
 */
package com.torrezo.lama_core

internal object LeftoverNotification {

    fun speaksForNoService(records: List<ServiceRecordSeen>): Boolean {
        return records.none { it.alive || it.restartPending }
    }

    fun atLineOpen(
        shown: Boolean,
        lineUp: Boolean,
        ourVpnUp: Boolean,
        records: List<ServiceRecordSeen>?,
    ): LeftoverCheck = when {
        // Order matters: our VPN being up or missing records always defers the decision to a later
        // recheck.
        !shown || lineUp -> LeftoverCheck.NOTHING
        ourVpnUp -> LeftoverCheck.RECHECK_LATER
        records == null -> LeftoverCheck.RECHECK_LATER
        speaksForNoService(records) -> LeftoverCheck.DISMISS_NOW
        else -> LeftoverCheck.RECHECK_LATER
    }
}
