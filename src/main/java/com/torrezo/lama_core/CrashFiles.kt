package com.torrezo.lama_core

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * The crash files kept in [dir] until they are reported and [forget] deletes them: JVM crashes
 * (`jvm-<process>-<ms>`), Go crash logs (`go-<process>-<n>.log`) with an optional `.err` beside
 * them, and a copy of the newest Go trace of each process (`last-go-<process>.log`).
 *
 * Crashes older than [MAX_AGE_MS] are deleted unreported.
 */
internal class CrashFiles(
    private val dir: File,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val readGo: (String) -> CrashPrint.GoCrash? = CrashPrint::readGo
) {
    fun recordJvm(process: String, print: String) {
        dir.mkdirs()
        File(dir, "$JVM-$process-${now()}").writeText(print)
    }

    /**
     * Creates the file a Go process writes its crash log to.
     *
     * The name follows the same pattern as [recordJvm]'s, so [entry] reads both kinds.
     */
    @Throws(IOException::class)
    fun goCrashFile(process: String): File {
        dir.mkdirs()
        // If the file already exists, it is returned as it is.
        return File(dir, "$GO-$process-${now()}.log").apply { createNewFile() }
    }

    fun pending(): List<KeptCrash> {
        val entries = dir.listFiles().orEmpty().mapNotNull(::entry)
        // Traces are copied before aged logs are deleted, so a process's newest log is kept as its
        // `last-go-` copy even when it ages out. `last-go-` files never match NAME and are never
        // aged.
        keepLastTraces(entries)

        // A crash stamped exactly at the cutoff is still fresh. With now 100,000,000, cutoff is
        // 13,600,000.
        val cutoff = now() - MAX_AGE_MS
        val (fresh, aged) = entries.partition { it.at >= cutoff }
        aged.forEach(::delete)

        // A `.err` whose `.log` is gone has no crash left to belong to.
        dir.listFiles().orEmpty()
            .filter { STDERR_NAME.matches(it.name) }
            .filterNot { File(dir, "${it.name.removeSuffix(".err")}.log").exists() }
            .forEach { it.delete() }

        val crashes = mutableListOf<KeptCrash>()
        fresh.filter { it.kind == JVM }.forEach { e ->
            val print = try {
                // An unreadable file or a text that is not a print still yields a record, with a
                // null print.
                e.file.readText().trim().takeIf(CrashPrints::isPrint)
            } catch (ex: IOException) {
                null
            }
            crashes.add(KeptCrash(CrashRecord("crash", e.at, e.process, print), e.file.name))
        }
        // An empty Go crash log has nothing to report; only the newest one of a process is kept,
        // older empty ones are deleted.
        fresh.filter { it.kind == GO }.groupBy { it.process }.forEach { (process, group) ->
            val latest = group.maxByOrNull { it.at }
            for (e in group) {
                if (e.file.length() == 0L) {
                    if (e !== latest) {
                        delete(e)
                    }
                    continue
                }

                // An unreadable log is parsed as empty text, so it is still reported without a
                // stack.
                val text = readTrace(e.file)?.toString(Charsets.UTF_8) ?: ""
                val go = goCrashOf(text)
                // The signal the Go runtime reported, if the trace names one.
                val signal = quietly { CrashPrint.goSignal(text) }
                // The fatal error taken from the tail of the `.err` beside the crash log.
                val stderr = readStderr(e.file)?.let { quietly { CrashPrint.goFatal(it) } }
                crashes.add(
                    KeptCrash(
                        CrashRecord(
                            "crash_go",
                            e.at,
                            process,
                            print = go?.print,
                            frames = go?.frames.orEmpty(),
                            fatal = stderr,
                            signal = signal?.name,
                            sigcode = signal?.code
                        ),
                        e.file.name
                    )
                )
            }
        }

        // JVM and Go crashes are merged into one list, ordered by stamp.
        return crashes.sortedBy { it.record.at }
    }

    fun forget(ids: Collection<String>) {
        for (id in ids) {
            // Only plain names of crash files are accepted, so an id cannot reach outside [dir].
            if ('/' in id || NAME.matchEntire(id) == null) {
                continue
            }

            File(dir, id).delete()
            val stderr = stderrFileOf(File(dir, id))
            // Only a Go crash log (`.log`) has a `.err` beside it.
            if (id.endsWith(".log")) {
                stderr.delete()
            }
        }
    }

    /**
     * Every kept last trace, one per process, oldest first.
     */
    fun lastTraces(): List<GoCrashTrace> {
        // Refreshes the copies first, so a newer log is reflected before the listing.
        keepLastTraces(dir.listFiles().orEmpty().mapNotNull(::entry))

        return dir.listFiles().orEmpty().mapNotNull { f ->
            val process = TRACE_NAME.matchEntire(f.name)?.groupValues?.get(1) ?: return@mapNotNull null
            val text = try {
                f.readText()
            } catch (e: IOException) {
                return@mapNotNull null
            }
            val go = goCrashOf(text)

            // The stamp equals the source log's stamp whenever setLastModified succeeded.
            GoCrashTrace(process, f.lastModified(), go?.print, text)
        }
            .sortedBy { it.at }
    }

    /**
     * Copy each process's newest non-empty Go crash log, cut to [TRACE_MAX_BYTES], to its
     * `last-go-` file.
     *
     * The copy takes the source's timestamp, so a trace that was already copied is recognized
     * and left alone. The copy is written to a `.part` file first and then renamed into place.
     */
    private fun keepLastTraces(entries: List<Entry>) {
        // The lock lives in the companion, so it serializes copying across every instance,
        // whatever its dir.
        synchronized(TRACE_LOCK) {
            for ((process, group) in entries.filter { it.kind == GO }.groupBy { it.process }) {
                // A process whose logs are all empty gets no copy, and an existing one is left
                // alone.
                val newest = group.filter { it.file.length() > 0L }.maxByOrNull { it.at } ?: continue
                val twin = traceFile(process)
                // If setLastModified failed, the stamps never match and the copy is redone on
                // every call.
                if (twin.isFile && twin.lastModified() == newest.at) {
                    continue
                }

                val body = readTrace(newest.file) ?: continue
                val staged = File(dir, "${twin.name}.part")
                try {
                    // Of at most 262,144 bytes read, the first 65,536 are kept.
                    staged.writeBytes(body.copyOf(minOf(body.size, TRACE_MAX_BYTES)))
                    staged.setLastModified(newest.at)
                    // When the rename fails, the previous copy, if any, stays in place.
                    if (!staged.renameTo(twin)) {
                        staged.delete()
                    }
                } catch (e: IOException) {
                    staged.delete()
                }
            }
        }
    }

    /** Parses a Go trace; any failure yields null. */
    private fun goCrashOf(text: String): CrashPrint.GoCrash? = runCatching { readGo(text) }.getOrNull()

    // Throwable is caught, so Errors from parsing also yield null.
    private fun <T> quietly(read: () -> T): T? = try {
        read()
    } catch (e: Throwable) {
        null
    }

    private fun delete(entry: Entry) {
        entry.file.delete()
        if (entry.kind == GO) {
            stderrFileOf(entry.file).delete()
        }
    }

    /** The tail of the `.err` beside [crashFile], or null if it cannot be read. */
    private fun readStderr(crashFile: File): String? = try {
        RandomAccessFile(stderrFileOf(crashFile), "r").use { f ->
            // At most the crash log's size plus a margin, capped at STDERR_MAX_BYTES.
            val want = minOf(crashFile.length() + STDERR_MARGIN_BYTES, STDERR_MAX_BYTES)
            val len = minOf(f.length(), want)
            // A `.err` shorter than the wanted length is read whole from offset 0.
            f.seek(f.length() - len)
            // len is at most 1 MiB, so toInt cannot overflow.
            val buf = ByteArray(len.toInt())
            f.readFully(buf)
            // The tail may start inside a multi-byte character, which decodes to replacement
            // characters.
            buf.toString(Charsets.UTF_8)
        }
    } catch (e: IOException) {
        null
    }

    private fun traceFile(process: String) = File(dir, "last-go-$process.log")

    /** The first [GO_MAX_BYTES] of a trace, or null if it cannot be read. */
    private fun readTrace(f: File): ByteArray? = try {
        FileInputStream(f).use { it.readUpTo(GO_MAX_BYTES) }
    } catch (e: IOException) {
        null
    }

    /** A JVM crash is stamped by its name, a Go crash by when its file was last written. */
    private fun entry(file: File): Entry? {
        val (kind, process, stamp) = NAME.matchEntire(file.name)?.destructured ?: return null
        val at = if (kind == JVM) {
            // A stamp too large for a Long makes the file no entry, so it is neither reported nor
            // aged.
            stamp.toLongOrNull() ?: return null
        } else {
            // The number in a Go name is when the file was created. The stamp tracks the last
            // write.
            file.lastModified()
        }
        return Entry(file, kind, process, at)
    }

    private class Entry(val file: File, val kind: String, val process: String, val at: Long)

    companion object {
        /** Names of crash files: kind, process and stamp. */
        private val NAME = Regex("($JVM|$GO)-([a-z]+)-(\\d+)(?:\\.log)?")

        /** The copy of a process's newest `go-` crash log. */
        private val TRACE_NAME = Regex("last-go-([a-z]+)\\.log")

        /** The `.err` beside a `go-` crash log. */
        private val STDERR_NAME = Regex("go-[a-z]+-\\d+\\.err")

        /** How much of the end of a `.err` is read at most. */
        private const val STDERR_MAX_BYTES = 1L shl 20

        /** How far past the crash log's size a `.err` is read. */
        private const val STDERR_MARGIN_BYTES = 16384L

        /** Name prefixes of the two kinds of crash file. */
        private const val JVM = "jvm"
        private const val GO = "go"

        /** How long a crash stays pending before it is deleted unreported. */
        const val MAX_AGE_MS: Long = 24 * 60 * 60 * 1000 // a day

        /** How much of the head of a `go-` crash log is read. */
        private const val GO_MAX_BYTES = 256 * 1024

        /** How much of a trace is kept in its `last-go-` copy. */
        const val TRACE_MAX_BYTES = 65536

        /** The `.err` beside a crash file, sharing its stem. */
        fun stderrFileOf(crashFile: File): File = File(crashFile.parentFile, crashFile.name.removeSuffix(".log") + ".err")

        /** Serializes the copying of last traces. */
        private val TRACE_LOCK = Any()
    }
}
