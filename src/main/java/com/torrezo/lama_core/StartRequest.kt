package com.torrezo.lama_core

import android.net.VpnService

/**
 * One meaning for the service intent, testable on the JVM.
 *
 * A DISCONNECT action routes to [Expired] when its reason is "expired", otherwise to
 * [Disconnect]. A CONNECT action with a config routes to [Connect]. The
 * [VpnService.SERVICE_INTERFACE] action resumes as [Trigger.ALWAYS_ON]; anything else
 * resumes as [Trigger.SYSTEM_RESTART].
 */
sealed interface StartRequest {
    /** Open a tunnel against the given config. */
    data class Connect(val config: String, val session: Long?, val deadline: Long? = null) : StartRequest
    /** Teardown. */
    data object Disconnect : StartRequest
    /** Teardown because the session expired. */
    data object Expired : StartRequest
    /** Restart or promote the last intent. */
    data class Resume(val trigger: Trigger) : StartRequest

    enum class Trigger { SYSTEM_RESTART, ALWAYS_ON }

    companion object {
        /** Decide the meaning of a service intent. */
        fun of(
            action: String?,
            config: String?,
            session: Long? = null,
            deadline: Long? = null,
            reason: String? = null,
        ): StartRequest = when {
            // Must be checked before the plain DISCONNECT case, which would otherwise also match
            // "expired".
            action == "com.torrezo.lama_core.DISCONNECT" && reason == "expired" -> Expired
            action == "com.torrezo.lama_core.DISCONNECT" -> Disconnect
            // CONNECT without a config falls through to Resume, as does a null or unknown action;
            // only VpnService.SERVICE_INTERFACE gives ALWAYS_ON.
            action == "com.torrezo.lama_core.CONNECT" && config != null -> Connect(config, session, deadline)
            else -> Resume(
                if (action == VpnService.SERVICE_INTERFACE) Trigger.ALWAYS_ON
                else Trigger.SYSTEM_RESTART,
            )
        }
    }
}
