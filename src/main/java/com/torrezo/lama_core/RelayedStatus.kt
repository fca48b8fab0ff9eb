package com.torrezo.lama_core

/**
 * Remembers the last status relayed from the service, so a disconnected
 * status can be produced when the service goes away mid-session.
 */
class RelayedStatus {
    /**
     * Null until the first status arrives, and serviceGone() then returns null.
     */
    var last: Map<String, Any?>? = null
        private set

    fun received(status: Map<String, Any?>) {
        // Replaces the whole map; nothing is kept from the previous status.
        last = status
    }

    /**
     * [DISCONNECTED] when the last relayed state was neither `disconnected`
     * nor `error`, otherwise null.
     */
    fun serviceGone(): Map<String, Any?>? =
        if (last?.get("state").let { it != null && it != "disconnected" && it != "error" }) DISCONNECTED
        else null

    private companion object {
        val DISCONNECTED = mapOf(
            "state" to "disconnected", "message" to null, "kind" to null, "connectedAtMs" to null,
        )
    }
}
