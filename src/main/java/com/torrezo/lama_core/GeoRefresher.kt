/*
 * Checks whether the applied geo pair is still current and, when it isn't, tries each request base
 * in order until one yields an unchanged verdict or a newly installed pair. For each base,
 * published SHA-256 sidecars are fetched first. If every hash matches the applied manifest, that
 * manifest is only re-stamped. Otherwise the files are assembled in a staging directory: matching
 * files are copied from the applied pair, and the rest are downloaded and checked before the store
 * installs the staging directory with a new manifest. The store is cleared of leftovers before the
 * current pair is read, and staging is removed after every attempt.
 */
package com.torrezo.lama_core

import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest

/**
 * Refreshes the geo pair from the request's bases. Decisions are logged.
 * Files whose published hash matches the applied manifest are copied from
 * the applied pair instead of being downloaded again. NEVER deletes the
 * applied pair on failure.
 */
class GeoRefresher(
    private val store: GeoStore,
    private val transport: GeoTransport,
    private val now: () -> Long = System::currentTimeMillis,
    private val ticks: () -> Long = { System.nanoTime() / 1_000_000 },
    private val log: (String) -> Unit,
) {
    fun refresh(request: GeoRequest, metered: Boolean, path: String): GeoOutcome {
        store.clearLeftovers()
        val current = store.current()
        // Trust only carries over when both mode and origin match, so changing either skips the
        // fresh and metered shortcuts.
        val sameTrust = current != null &&
            current.manifest.mode == request.mode &&
            current.manifest.origin == request.origin
        val age = current?.let { now() - it.manifest.confirmedAt }
        // A negative age, from a clock set back, fails both range checks and forces a refresh. A
        // null age also fails them.
        if (sameTrust && age in 0 until request.maxAgeMs) return GeoOutcome.FRESH
        // For example, with maxAgeMs of one day, meteredAfterDays 3 and an age of 30 hours, the
        // pair is not fresh but a metered link defers the refresh.
        if (metered && sameTrust && age in 0 until request.meteredAfterDays * GeoRequest.DAY_MS) {
            log("update geo result kept old age=${hours(age!!)} reason=metered")
            return GeoOutcome.DEFERRED
        }
        val failures = ArrayList<String>()
        for (base in request.bases) {
            val host = URI(base).host
            val start = ticks()
            // Ticks are read around the attempt only to log elapsed milliseconds.
            val attempt = attempt(base, request, current)
            val elapsed = ticks() - start
            when (attempt) {
                is Attempt.Failed -> {
                    log("update geo try $host path=$path → err ${attempt.reason} ${elapsed}ms")
                    failures.add(attempt.reason)
                }
                Attempt.Unchanged -> {
                    log("update geo try $host path=$path → ok unchanged ${elapsed}ms")
                    log("update geo result kept old age=${hours(0)} reason=unchanged")
                    return GeoOutcome.UNCHANGED
                }
                is Attempt.Installed -> {
                    log("update geo try $host path=$path → ok ${elapsed}ms")
                    log("update geo result applied rev=${rev(attempt.pair.manifest)}")
                    return GeoOutcome.APPLIED
                }
            }
        }
        // The result is reported as no-hash only when every base lacked a sidecar. Any other mix
        // reports failed.
        val reason = if (failures.all { it == NO_HASH }) NO_HASH else "failed"
        // Without an applied pair there is no age, so the log names the embedded pair instead.
        log("update geo result kept old age=${if (age == null) "embedded" else hours(age)} reason=$reason")
        return GeoOutcome.FAILED
    }

    private sealed class Attempt {
        class Failed(val reason: String) : Attempt()
        object Unchanged : Attempt()
        class Installed(val pair: GeoPair) : Attempt()
    }

    private fun attempt(base: String, request: GeoRequest, current: GeoPair?): Attempt {
        val hashes = LinkedHashMap<String, String>()
        for (file in GeoFile.entries) {
            // Every sidecar is fetched before any download, so a base with one missing hash costs
            // no file transfer.
            when (val sum = transport.sidecar("$base${file.fileName}.sha256")) {
                GeoSum.Missing -> return Attempt.Failed(NO_HASH)
                is GeoSum.Failed -> return Attempt.Failed(sum.reason)
                is GeoSum.Published -> hashes[file.fileName] = sum.sha256
            }
        }
        // A hash set the store has rejected before is refused without downloading.
        if (store.wasRejected(hashes)) return Attempt.Failed("rejected")
        if (current != null &&
            GeoFile.entries.all { hashes[it.fileName] == current.manifest.sha(it) }
        ) {
            log("geo verify ${request.mode} hash ok")
            // Re-stamping the manifest with the request's mode, origin and current time resets the
            // freshness age without copying any file.
            store.confirm(current, current.manifest.copy(request.mode, request.origin, now()))
            return Attempt.Unchanged
        }

        val staging = store.staging()
        try {
            val freshStamps = LinkedHashMap<String, String>()
            for (file in GeoFile.entries) {
                val part = File(staging, file.fileName)
                val expected = hashes.getValue(file.fileName)
                // Files are reused one at a time, so an update where only one file changed
                // downloads just that one.
                val reusable = current?.takeIf { expected == current.manifest.sha(file) }
                if (reusable != null) {
                    reuse(reusable, file, part, freshStamps)
                    continue
                }
                val downloaded = when (val d = transport.download("$base${file.fileName}", request.maxBytes, part)) {
                    is GeoFetch.Failed -> return Attempt.Failed(d.reason)
                    is GeoFetch.Downloaded -> d
                }
                // The first failed check aborts the attempt. The finally block still deletes the
                // partial staging directory.
                check(file, part, request, expected)?.let { return Attempt.Failed(it) }
                // A missing Last-Modified stamp simply leaves no entry in the new manifest.
                downloaded.lastModified?.let { freshStamps[file.fileName] = it }
            }
            val pair = store.install(
                staging,
                GeoManifest(request.mode, request.origin, now(), hashes, freshStamps),
            )
            return Attempt.Installed(pair)
        } catch (e: IOException) {
            return Attempt.Failed("io")
        } finally {
            if (staging.exists()) staging.deleteRecursively()
        }
    }

    private fun check(file: GeoFile, part: File, request: GeoRequest, expected: String): String? {
        // The cheap checks (size range, list format, required codes) run before hashing, and each
        // returns its own failure reason.
        if (part.length() !in request.minBytes..request.maxBytes) return "size"
        val codes = GeoListFormat.codes(part) ?: return "format"
        if (!codes.containsAll(file.requiredCodes)) return "codes"
        val ok = expected == sha256(part)
        log("geo verify ${request.mode} hash ${if (ok) "ok" else "mismatch"}")
        return if (ok) null else "hash"
    }

    private fun reuse(
        from: GeoPair,
        file: GeoFile,
        part: File,
        freshStamps: MutableMap<String, String>,
    ) {
        // Content identical (hash matched the applied manifest).
        from.file(file).copyTo(part, overwrite = true)
        // The copied file keeps its old Last-Modified stamp, because its content is the same.
        from.manifest.lastModified[file.fileName]?.let { freshStamps[file.fileName] = it }
    }

    // For example, two files with hashes starting "1a2b3c4d…" and "9f8e7d6c…" give
    // "1a2b3c4d.9f8e7d6c". A file with no hash shows as "-".
    private fun rev(manifest: GeoManifest): String =
        GeoFile.entries.joinToString(".") {
            (manifest.sha(it) ?: "-").take(8)
        }

    // Integer division truncates, so 5_400_000 ms logs as "1h".
    private fun hours(ms: Long): String = "${ms / 3_600_000}h"

    companion object {
        private const val NO_HASH = "no-hash"

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // The file is read in 64 KiB chunks, so its size does not change memory use.
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters, which matches the
            // format parseSidecar accepts.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * `<64 hex>` first token only, either `sha256sum` style or a bare
         * digest; null for anything else (HTML error pages included).
         */
        fun parseSidecar(text: String): String? {
            val head = text.take(64)
            // Text shorter than 64 characters cannot hold a digest.
            if (head.length != 64) return null
            if (head.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
            // The character after the hash, if any, must be whitespace.
            val sep = text.getOrNull(64)
            if (sep != null && !sep.isWhitespace()) return null
            // Uppercase digests are lowercased so they compare equal to the output of sha256.
            return head.lowercase()
        }
    }
}
