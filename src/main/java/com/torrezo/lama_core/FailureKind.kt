package com.torrezo.lama_core

/**
 * Maps a tunnel error message to a coarse failure kind, keyed off which stage of the start
 * sequence the message names.
 */
object FailureKind {
    /**
     * Order matters. A message naming both "config:" and "start:" maps to configInvalid. Matching
     * is case-sensitive.
     */
    fun of(message: String?): String = when {
        message == null -> "unknown"
        "config:" in message || "core.New" in message -> "configInvalid"
        "start:" in message -> "coreCrashed"
        "establish" in message -> "tunnelFailed"
        else -> "unknown"
    }

    /** Whether the message mentions a geo database (geodata/geoip/geosite). */
    fun geoRelated(message: String?): Boolean =
        message != null &&
            ("geodata" in message || "geoip" in message || "geosite" in message)
}
