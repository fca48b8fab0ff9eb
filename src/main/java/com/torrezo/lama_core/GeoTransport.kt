package com.torrezo.lama_core

import java.io.File

/**
 * Network access for geo updates: [download] fetches into [to], bounded by [maxBytes];
 * [sidecar] reads a published digest.
 */
interface GeoTransport {
    /**
     * Outcomes come back as [GeoSum] values, not exceptions.
     */
    fun sidecar(url: String): GeoSum

    fun download(url: String, maxBytes: Long, to: File): GeoFetch
}
