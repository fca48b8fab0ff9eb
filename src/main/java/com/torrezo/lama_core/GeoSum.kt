package com.torrezo.lama_core

/** The publisher's sidecar answer: a published digest, an absence, or a failure. */
sealed class GeoSum {
    class Published(val sha256: String) : GeoSum()

    /** No sidecar was published. */
    object Missing : GeoSum()

    /**
     * Kept apart from Missing so a fetch error is not read as no sidecar.
     */
    class Failed(val reason: String) : GeoSum()
}
