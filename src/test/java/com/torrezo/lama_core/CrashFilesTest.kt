/*
 * Exercises the on-disk crash bookkeeping with a controllable clock. CrashFiles reads a
 * crash-prints directory and takes the current time from now. ExitPrintMarks remembers one print
 * per exit key in a file. ResolverCacheFiles merges one resolver cache into another. Tests set now
 * and file modification times directly, so every age is exact.
 */
package com.torrezo.lama_core

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** CrashFiles pending/aging/forget/Go traces, ExitPrintMarks, and ResolverCacheFiles merging. */
class CrashFilesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A fixed epoch-milliseconds base; now moves relative to it and is what CrashFiles reads as
     * the current time.
     */
    private val base = 1_000_000_000_000L
    private var now = base
    private val dir by lazy { File(tmp.root, "crash-prints") }
    /**
     * Built lazily so the TemporaryFolder rule has created its root before dir and files exist.
     */
    private val files by lazy { CrashFiles(dir, { now }) }

    @Test
    fun jvmCrashesArePendingUntilAgedOrForgotten() {
        // A JVM record gets id jvm-<process>-<time> and keeps its print; "not a print" below is
        // kept but reported with a null print.
        files.recordJvm("main", "0123456789ab")
        now = base + 1
        files.recordJvm("svc", "not a print")
        // pending ignores all three of these: a time too large for a Long, a name without the
        // pattern, and a record outside the directory.
        File(dir, "jvm-main-99999999999999999999").writeText("0123456789ab")
        File(dir, "notes").writeText("x")
        File(tmp.root, "jvm-main-1").writeText("x")
        // At exactly MAX_AGE_MS old, the first record is still pending; one millisecond later it
        // is deleted.
        now = base + CrashFiles.MAX_AGE_MS
        assertEquals(listOf(
            KeptCrash(CrashRecord("crash", base, "main", "0123456789ab"), "jvm-main-$base"),
            KeptCrash(CrashRecord("crash", base + 1, "svc", null), "jvm-svc-${base + 1}"),
        ), files.pending())
        now += 1
        assertEquals(listOf("jvm-svc-${base + 1}"), files.pending().map { it.id })
        assertFalse(File(dir, "jvm-main-$base").exists())
        // forget removes only plain record ids inside the directory; a path escape, a trailing
        // slash and an unrelated name leave their files untouched.
        files.forget(listOf("jvm-svc-${base + 1}", "../jvm-main-1", "notes", "jvm-main-99999999999999999999/"))
        assertTrue(files.pending().isEmpty())
        assertEquals(setOf("jvm-main-99999999999999999999", "notes"), dir.list()!!.toSet())
        assertTrue(File(tmp.root, "jvm-main-1").exists())
    }

    @Test
    fun goCrashesCarryStderrFatalSignalAndKeepTheirLastTrace() {
        // Two Go crash files for one process: after pending, the older one is gone and the newer
        // one is kept.
        val stale = files.goCrashFile("main").apply { setLastModified(base - 5000) }
        now = base + 1
        val log = files.goCrashFile("main").apply { setLastModified(base) }
        // A stderr file without its log is removed as well, and empty logs are not pending.
        File(dir, "go-main-5.err").writeText("orphan")
        assertTrue(files.pending().isEmpty())
        assertFalse(stale.exists() || File(dir, "go-main-5.err").exists())
        assertTrue(log.exists())

        val text = "panic: boom\n[signal SIGSEGV: segmentation violation code=0x1 addr=0x0 pc=0x1]\n\ngoroutine 1 [running]:\napp.main()\n"
        log.writeText(text)
        log.setLastModified(base)
        // The fatal line sits past 40,000 bytes of stderr and is still classed concurrent_map; the
        // signal and its code come from the log text.
        CrashFiles.stderrFileOf(log).writeText("x".repeat(40_000) + "\nfatal error: concurrent map writes\n")
        val go = CrashPrint.readGo(text)!!
        // The record's time is the log's lastModified, and its print and frames are those readGo
        // gives for the log text.
        val record = CrashRecord("crash_go", base, "main", go.print, go.frames, "concurrent_map", "SIGSEGV", 1)
        assertEquals(listOf(KeptCrash(record, log.name)), files.pending())
        assertEquals(listOf(GoCrashTrace("main", base, go.print, text)), files.lastTraces())
        // When the third constructor argument throws, the crash is still listed, only without a
        // print.
        assertNull(CrashFiles(dir, { now }, { throw IllegalStateException() }).pending().single().record.print)

        files.forget(listOf(log.name))
        assertFalse(log.exists() || CrashFiles.stderrFileOf(log).exists())
        val big = files.goCrashFile("svc")
        big.writeText(text + "x".repeat(100_000))
        // Older than MAX_AGE_MS: pending deletes it, yet lastTraces still returns its trace, cut
        // to TRACE_MAX_BYTES and listed before the already forgotten main trace.
        big.setLastModified(base - CrashFiles.MAX_AGE_MS - 1000)
        assertTrue(files.pending().isEmpty())
        assertFalse(big.exists())
        val traces = files.lastTraces()
        assertEquals(listOf("svc", "main"), traces.map { it.process })
        assertEquals(CrashFiles.TRACE_MAX_BYTES, traces[0].text.length)
        assertEquals(go.print, traces[0].print)
    }

    @Test
    fun exitPrintIsComputedOnceAndMarksAreBounded() {
        val file = File(tmp.root, "marks/exit-marks")
        var calls = 0
        // Counts how often the value is computed; the value may be null.
        fun once(marks: ExitPrintMarks, key: String, value: String?) = marks.printOnce(key) { calls++; value }
        val marks = ExitPrintMarks(file)
        assertEquals("p1", once(marks, "1-10", "p1"))
        assertNull(once(marks, "2-20", null))
        val later = ExitPrintMarks(file)
        // A fresh instance reads the file, so both keys answer their first result without
        // computing, including the null for 2-20.
        assertEquals("p1", once(later, "1-10", "other"))
        assertNull(once(later, "2-20", "late"))
        assertEquals(2, calls)
        // A malformed line in the file is tolerated.
        file.appendText("bad line here\n")
        // Sixty-three new keys, each computed once, push the file past KEEP, so it is trimmed back
        // to KEEP lines.
        for (i in 3..65) once(later, "$i-0", "p$i")
        assertEquals(ExitPrintMarks.KEEP, file.readLines().size)
        assertNull(once(later, "2-20", null))
        // 1-10, the oldest mark, was dropped and is computed again, while 2-20 still answers from
        // the file: 65 calls before these two lookups, 66 after.
        assertEquals("again", once(later, "1-10", "again"))
        assertEquals(66, calls)
    }

    @Test
    fun resolverCacheAdoptsOnlyStrictlyNewerEntries() {
        val own = File(tmp.root, "own.json")
        val other = File(tmp.root, "other.json")
        // a is learned at 5 here against 7 in other, b ties at 9, and k exists only here.
        own.writeText("""{"a":{"learned":5,"v":1},"b":{"learned":9,"v":1},"k":{"learned":1}}""")
        val theirs = """{"a":{"learned":7,"v":2},"b":{"learned":9,"v":2},"c":{"learned":1,"v":3},"d":{"v":4},"e":5}"""
        other.writeText(theirs)
        ResolverCacheFiles.takeIn(own, other)
        val merged = JSONObject(own.readText())
        // Only a strictly larger learned value replaces an entry: a takes v 2, b keeps v 1, and c
        // is added. d without learned and e, which is not an object, are skipped; k stays, and
        // other is left unchanged.
        assertEquals(setOf("a", "b", "c", "k"), merged.keys().asSequence().toSet())
        assertEquals(listOf(2, 1, 3), listOf("a", "b", "c").map { merged.getJSONObject(it).getInt("v") })
        assertEquals(theirs, other.readText())

        own.writeText("{broken")
        other.writeText("""{"d":{"learned":0}}""")
        ResolverCacheFiles.takeIn(own, other)
        // A broken own file stays as it is when other offers only an entry learned at 0, but is
        // replaced by x once an entry learned at 3 arrives.
        assertEquals("{broken", own.readText())
        other.writeText("""{"x":{"learned":3}}""")
        ResolverCacheFiles.takeIn(own, other)
        assertEquals(setOf("x"), JSONObject(own.readText()).keys().asSequence().toSet())
        other.delete()
        // A missing other leaves own in place, and no temporary file remains beside it.
        ResolverCacheFiles.takeIn(own, other)
        assertTrue(own.exists())
        assertEquals(listOf("own.json"), tmp.root.list()!!.toList())
    }
}
