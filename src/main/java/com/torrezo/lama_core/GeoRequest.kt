package com.torrezo.lama_core

import java.net.URI

/**
 * A validated request for [GeoRefresher]: [of] is the only way to build one,
 * so a `GeoRequest` value always names https bases on trusted hosts.
 */
class GeoRequest private constructor(
    val mode: String,
    val bases: List<String>,
    val meteredAfterDays: Int,
) {
    // Freshness window and the accepted file size range.
    val maxAgeMs: Long = DAY_MS
    val minBytes: Long = 16 * 1024L
    val maxBytes: Long = 64 * 1024 * 1024L

    /** Identity of the source set: a change forces a re-check. */
    val origin: String get() = bases.sorted().joinToString("\n")

    companion object {
        // 86_400_000 ms.
        const val DAY_MS: Long = 24 * 60 * 60 * 1000L
        private const val MAX_BASES = 4
        private const val MAX_METERED_DAYS = 365
        private val MODES = setOf("full", "lite")

        /**
         * Validates and copies the bases. Returns null on any refusal.
         */
        fun of(
            mode: String,
            bases: List<String>,
            meteredAfterDays: Int,
            trustedHosts: Collection<String>,
        ): GeoRequest? {
            // toList copies the list, so later changes to the caller's list do not reach the
            // request.
            if (refusal(mode, bases, meteredAfterDays, trustedHosts) == null) return GeoRequest(
                mode, bases.toList(), meteredAfterDays,
            )
            return null
        }

        /**
         * Why [of] refuses, or null when valid: `malformed` (mode not
         * full|lite, no or too many bases, a base that fails [isBase],
         * meteredAfterDays outside 0..365) or `untrusted-host` (a base host
         * is not in trustedHosts).
         */
        fun refusal(
            mode: String,
            bases: List<String>,
            meteredAfterDays: Int,
            trustedHosts: Collection<String>,
        ): String? {
            // The range is inclusive; 0 disables metered deferral in GeoRefresher.
            if (mode !in MODES || bases.isEmpty() || bases.size > MAX_BASES ||
                meteredAfterDays !in 0..MAX_METERED_DAYS
            ) return "malformed"
            if (bases.any { !isBase(it) }) return "malformed"
            // Host matching ignores case.
            val trusted = trustedHosts.mapTo(HashSet()) { it.lowercase() }
            // The host cannot be null here, because every base passed isBase above.
            if (bases.any { URI(it).host.lowercase() !in trusted }) return "untrusted-host"
            return null
        }

        /**
         * A usable base: printable ASCII only, `https`, a non-empty host,
         * a path ending in `/`, no userinfo / query / fragment.
         */
        fun isBase(base: String): Boolean {
            // This rejects spaces and control characters, before URI sees them.
            if (base.any { it.code !in 0x21..0x7e }) return false
            val uri = try {
                URI(base)
            } catch (e: Exception) {
                return false
            }
            // The trailing "/" lets GeoRefresher append a file name directly to the base.
            return uri.scheme == "https" &&
                !uri.host.isNullOrEmpty() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                uri.rawPath?.endsWith("/") == true
        }
    }
}
