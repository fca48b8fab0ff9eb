package com.torrezo.lama_core

/**
 * Replaces the shown state with "noServer" once the connection has been in a
 * state other than "connected" or "waitingNetwork" for [AFTER_MS].
 */
class NoServerHint(private val now: () -> Long) {
    /** When the current not-connected stretch began, or null. */
    private var since: Long? = null

    /**
     * Milliseconds left until the hint applies, or null when it already applies
     * or the state resets the wait.
     */
    fun onState(key: String): Long? {
        // These states end the stretch. The next other state starts a fresh wait.
        if (key == "connected" || key == "waitingNetwork") {
            since = null
            return null
        }
        // Only the first call in a stretch records its start. Later calls keep it.
        val start = since ?: now().also { since = it }
        // Start at 0: a call at 90 000 ms returns 30 000. At 120 000 ms it returns null.
        val left = start + AFTER_MS - now()
        return if (left > 0) left else null
    }

    /** Start over. A wait's clock must not survive into the next session. */
    fun newSession() {
        since = null
    }

    /**
     * The state key to actually show: "noServer" once the wait has lasted
     * [AFTER_MS], else [key] unchanged.
     *
     * @param networkMissing when true, [key] is shown unchanged.
     */
    fun shown(key: String, networkMissing: Boolean = false): String {
        val start = since ?: return key
        // While the network is missing the wait keeps running but the hint stays hidden.
        return if (!networkMissing && now() - start >= AFTER_MS) "noServer" else key
    }

    companion object {
        /** How long without a connection before the hint applies. */
        const val AFTER_MS = 2 * 60_000L
    }
}
