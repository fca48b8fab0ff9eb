/*
 * Maps a failed start to a next step: outcome turns the failure kind and flags into an end reason
 * or null, which route combines with established and coreStarting.
 */
package com.torrezo.lama_core

/** Shared decision rule for failed starts. */
object StartFailure {
    enum class Route { SUPERVISOR, START_AGAIN, END }

    fun route(established: Boolean, coreStarting: Boolean, outcome: String?): Route = when {
        // Checked first, so an established start whose core was starting goes to the supervisor
        // even with a non-null outcome.
        established && coreStarting -> Route.SUPERVISOR
        outcome != null -> Route.END
        else -> Route.START_AGAIN
    }

    fun outcome(kind: String, coreStarting: Boolean, establishRefused: Boolean): String? = when {
        coreStarting && kind == "configInvalid" -> "configInvalid"
        establishRefused -> "permissionMissing"
        else -> null
    }
}
