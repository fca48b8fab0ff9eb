package com.torrezo.lama_core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned on-disk layout of installed geo DBs:
 *
 *   root/p-<token>/{<geo files>,manifest.json}             one installed set
 *   root/current                                           pointer (name) to the last fully installed set
 *   root/in-use                                            pointer (name) to the set pinned by the running session
 *   root/rejected.json                                     manifests of rejected sets
 *   root/.incoming-*, root/.*.tmp                          in-flight staging/pointer temps (crash leftovers)
 *
 * Installed sets start with `p-`, staging directories with `.incoming-`; [reject], [prune]
 * and [clearLeftovers] go by these prefixes.
 *
 * Every payload lands in a fresh directory ([staging]) and is committed only by writing the
 * `current` pointer. Nothing under `p-` is deleted until that pointer has been written.
 *
 * Single-writer is enforced by an OS file lock on `root/.lock`.
 */
class GeoStore(private val root: File) {

    /* ------------------------------ reads ------------------------------ */

    /** The set `current` points at; null until first install. */
    fun current(): GeoPair? = pairNamed(read(CURRENT))

    /** A fresh directory to fill with a remote update. The name counts as a leftover until committed. */
    fun staging(): File =
        File(root, "$INCOMING${System.nanoTime()}-${(Math.random() * 1_000_000).toInt()}").apply { mkdirs() }

    /* ------------------------------ writes ------------------------------ */

    /** Seal [staging]'s payload under [manifest], commit it, then prune. */
    fun install(staging: File, manifest: GeoManifest): GeoPair = locked {
        // The manifest is sealed inside the staging directory before the rename, so the set
        // appears under `p-` already carrying it; without a readable manifest it would never count
        // as a set.
        writeAtomically(File(staging, MANIFEST), manifest.toJson())
        // The set reuses the staging suffix, e.g. `.incoming-123-45` becomes `p-123-45`.
        val onDisk = File(root, PAIR + staging.name.removePrefix(INCOMING))
        // Throwing here leaves `current` unchanged; the unrenamed staging directory stays behind
        // for [clearLeftovers].
        if (!staging.renameTo(onDisk)) throw IOException("rename failed")
        // This write is the commit. If the process dies before it, the new `p-` directory is
        // uncommitted and a later prune drops it.
        writeAtomically(File(root, CURRENT), onDisk.name)
        // Only now is it safe to delete anything: the commit is on disk.
        prune(keep = setOfNotNull(onDisk, pairDir(read(IN_USE))))
        GeoPair(onDisk, manifest)
    }

    /** Rewrite [pair]'s manifest with [manifest], if the set is still on disk. */
    fun confirm(pair: GeoPair, manifest: GeoManifest) = locked {
        // A set pruned or rejected meantime is not recreated; writing into a missing directory
        // would fail.
        if (pair.dir.isDirectory) writeAtomically(File(pair.dir, MANIFEST), manifest.toJson())
    }

    /** Pin [pair] so that [install] does not prune it. */
    fun markInUse(pair: GeoPair) = locked { writeAtomically(File(root, IN_USE), pair.dir.name) }

    /**
     * Pin [pair] and drop every set other than it and the one `current` names, both under
     * one lock.
     */
    fun startSession(pair: GeoPair) = locked {
        // The pin goes to disk before pruning, so `in-use` never names a set this call deleted.
        writeAtomically(File(root, IN_USE), pair.dir.name)
        // Keep the pinned set and the one `current` names.
        prune(keep = setOfNotNull(pair.dir, pairDir(read(CURRENT))))
    }

    /**
     * Delete a rejected set and remember its manifest. Clears `current` if it named this set.
     *
     * Refuses a directory outside this store's root or not named as an installed set.
     */
    fun reject(dir: File): Boolean = locked {
        // Canonical paths make symlinked or `..` forms of root compare equal; only direct `p-`
        // children are accepted.
        if (dir.parentFile?.canonicalFile != root.canonicalFile || !dir.name.startsWith(PAIR)) return@locked false
        // The manifest lives inside the directory, so it is remembered before deletion. Incomplete
        // sets are not remembered.
        pairNamed(dir.name)?.manifest?.let { remember(it) }
        // The pointer goes before the directory, so an interrupted delete never leaves `current`
        // naming a half-removed set.
        if (read(CURRENT) == dir.name) File(root, CURRENT).delete()
        dir.deleteRecursively()
        true
    }

    /**
     * Whether a remembered rejected manifest carries exactly these [sums].
     *
     * Sums missing any geo file match nothing.
     */
    fun wasRejected(sums: Map<String, String>): Boolean {
        // Without this, a missing sum would equal a manifest's missing entry (null == null) and
        // match.
        if (GeoFile.entries.any { sums[it.fileName].isNullOrEmpty() }) return false
        return rejected().any { m -> GeoFile.entries.all { m.sha256[it.fileName] == sums[it.fileName] } }
    }

    /** Append [manifest] to the rejected list, keeping only the last [MAX_REJECTED] entries. */
    private fun remember(manifest: GeoManifest) {
        // The oldest entries fall off: four remembered plus one new keeps the newest four.
        val kept = (rejected() + manifest).takeLast(MAX_REJECTED)
        writeAtomically(
            File(root, REJECTED),
            JSONArray(kept.map { JSONObject(it.toJson()) }).toString(),
        )
    }

    private fun rejected(): List<GeoManifest> = try {
        // Entries [GeoManifest.fromJson] cannot read are skipped, not fatal.
        File(root, REJECTED).takeIf { it.isFile }?.readText()?.let { file ->
            val array = JSONArray(file)
            (0 until array.length()).mapNotNull { GeoManifest.fromJson(array.getJSONObject(it).toString()) }
        }.orEmpty()
    } catch (_: Exception) {
        // A ledger that cannot be read denies nothing.
        emptyList()
    }

    /** Drop interrupted staging directories. */
    fun clearLeftovers() {
        root.listFiles()?.filter { it.name.startsWith(INCOMING) }?.forEach { it.deleteRecursively() }
    }

    /* ----------------------------- internals ----------------------------- */

    /** A named set whose files are all non-empty and whose manifest can be read. */
    private fun pairNamed(name: String?): GeoPair? {
        val dir = pairDir(name) ?: return null
        // A missing file has length 0, so it counts as empty.
        if (!GeoFile.entries.all { File(dir, it.fileName).length() > 0 }) return null
        val manifest = try {
            GeoManifest.fromJson(File(dir, MANIFEST).readText())
        } catch (_: IOException) {
            null
        } ?: return null
        return GeoPair(dir, manifest)
    }

    /** A named `p-` directory, without checking its files. */
    private fun pairDir(name: String?): File? {
        // A name with a `/` could reach outside root, so it names no set.
        val onDisk = name?.takeIf { it.startsWith(PAIR) && '/' !in it } ?: return null
        return File(root, onDisk).takeIf { it.isDirectory }
    }

    /** Delete installed sets not in [keep]. Called under the single-writer lock. */
    private fun prune(keep: Set<File>) {
        root.listFiles()
            ?.filter { it.name.startsWith(PAIR) && it !in keep }
            ?.forEach { it.deleteRecursively() }
    }

    /**
     * Trimmed so a trailing newline in the pointer still matches the directory name.
     */
    private fun read(pointer: String): String? = try {
        File(root, pointer).takeIf { it.isFile }?.readText()?.trim()
    } catch (_: IOException) {
        null
    }

    private fun writeAtomically(target: File, text: String) {
        // The temp sits beside the target so the rename stays on one filesystem and swaps the
        // whole file. Readers see old or new text, never a partial write.
        val tmp = File(target.parentFile, ".${target.name}.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("rename failed")
        }
    }

    /** Runs [block] while holding an exclusive OS lock on `root/.lock`. */
    private fun <T> locked(block: () -> T): T {
        root.mkdirs()
        // `FileChannel.lock` blocks until other processes release it. A second lock in the same
        // process throws, so locked blocks must not nest.
        RandomAccessFile(File(root, LOCK), "rw").use { handle ->
            handle.channel.lock().use { return block() }
        }
    }

    private companion object {
        const val CURRENT = "current"
        const val INCOMING = ".incoming-"
        const val IN_USE = "in-use"
        const val LOCK = ".lock"
        const val MANIFEST = "manifest.json"
        /**
         * [reject], [prune] and [clearLeftovers] match on these prefixes; changing one orphans
         * existing directories.
         */
        const val PAIR = "p-"
        const val REJECTED = "rejected.json"

        /** How many rejected manifests [remember] keeps. */
        const val MAX_REJECTED = 4
    }
}
