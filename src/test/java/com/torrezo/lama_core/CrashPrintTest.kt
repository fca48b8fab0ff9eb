/*
 * Pins how CrashPrint reduces a crash to a short identity of twelve hex digits built from a kind,
 * a class and a few frames. The inputs are JVM throwables, signal numbers, ANR thread dumps,
 * tombstone protobufs and Go panic or fatal text. The frames kept are those naming this app's
 * code; where the test has none, platform frames are kept instead. The Go helpers classify signal
 * lines and fatal errors, and the stream helpers read only up to a byte bound. The tombstone test
 * builds protobuf bytes by hand with v and s.
 */
package com.torrezo.lama_core

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** CrashPrint identities of JVM, signal, ANR, tombstone and Go crashes; Go signal/fatal classes; CrashTraces bounds. */
class CrashPrintTest {
    /**
     * Builds stack frames from dotted names; the part after the last dot becomes the method.
     */
    private fun frames(vararg names: String) =
        names.map { StackTraceElement(it.substringBeforeLast('.'), it.substringAfterLast('.'), "F.kt", 1) }.toTypedArray()

    @Test
    fun jvmAndSignalPrints() {
        // Only the first five frames count: changing the sixth leaves the print unchanged.
        val p = CrashPrint.of("k", "c", listOf("1", "2", "3", "4", "5", "6"))
        assertTrue(Regex("[0-9a-f]{12}").matches(p))
        assertEquals(p, CrashPrint.of("k", "c", listOf("1", "2", "3", "4", "5", "7")))

        val deep = IllegalStateException().apply { stackTrace = frames("java.util.X.y", "com.app.A.b", "kotlin.Z.z", "com.app.C.d") }
        val outer = RuntimeException(deep).apply { stackTrace = frames("com.app.E.f") }
        // With app frames in the cause, the print names the cause's class and keeps just its app
        // frames, skipping java and kotlin frames and the outer throwable's frames.
        assertEquals(CrashPrint.of("jvm", "java.lang.IllegalStateException", listOf("com.app.A.b", "com.app.C.d")), CrashPrint.ofThrowable(outer))
        val foreign = RuntimeException(IllegalStateException().apply { stackTrace = frames("java.x.Y.z") }).apply { stackTrace = frames("java.a.B.c", "android.d.E.f", "kotlin.g.H.i", "java.j.K.l") }
        // When no throwable has an app frame, the outer class is named with its first three
        // frames.
        assertEquals(CrashPrint.of("jvm", "java.lang.RuntimeException", listOf("java.a.B.c", "android.d.E.f", "kotlin.g.H.i")), CrashPrint.ofThrowable(foreign))

        // A known signal number takes its name, so 11 gives SIGSEGV; an unknown one becomes
        // signal-<number>.
        assertEquals(CrashPrint.of("native", "SIGSEGV", emptyList()), CrashPrint.ofSignal(11))
        assertEquals(CrashPrint.of("native", "signal-99", emptyList()), CrashPrint.ofSignal(99))
    }

    @Test
    fun anrPrintKeysMainThreadAppFrames() {
        val trace = """
            |"Signal Catcher" daemon prio=10
            |  at com.app.Other.run(Other.kt:1)
            |
            |"main" prio=5 tid=1 Blocked
            |  native: #00 pc 00000000000123ab  /system/lib64/libc.so (syscall+28)
            |  native: #01 pc 0000000000000000  /data/app/x/base.apk!libgo.so (offset 0x1000) (crashIt+16)
            |  native: #02 pc 00000000000000f0  /data/app/x/lib/libhev.so (BuildId: abc)
            |  at java.lang.Object.wait(Native method)
            |  - waiting on <0x1>
            |  at com.app.Main.loop(Main.kt:9)
            |
            |"other" prio=5
            |  at com.app.Late.x(L.kt:1)
        """.trimMargin()
        // Only the "main" thread block counts. /system libraries, java.lang frames and "- waiting
        // on" lines are dropped. An app library frame keeps its symbol, and one without a symbol
        // uses its pc with leading zeros removed, as libhev.so:+f0.
        val expected = CrashPrint.of("anr", "main", listOf("libgo.so:crashIt", "libhev.so:+f0", "com.app.Main.loop"))
        assertEquals(expected, CrashTraces.anrPrint(ByteArrayInputStream(trace.toByteArray())))
        val platform = "\"main\"\n  at java.a.B.c(x)\n  native: #00 pc 0000 /system/lib/libc.so (abort+1)\n"
        // A main thread with only platform frames keeps them, and a dump without a "main" thread
        // gives null.
        assertEquals(CrashPrint.of("anr", "main", listOf("java.a.B.c", "libc.so:abort")), CrashPrint.ofAnr(platform.lineSequence()))
        assertNull(CrashPrint.ofAnr("\"worker\"\n  at com.app.A.b(x)".lineSequence()))
    }

    @Test
    fun tombstonePrintKeysFaultingThreadAppFrames() {
        // A frame carries pc, function and file as fields 1, 4 and 6, and a thread nests each
        // frame under field 4.
        fun frame(pc: Long, fn: String, file: String) = v(1, pc) + s(4, fn.toByteArray()) + s(6, file.toByteArray())
        fun thread(vararg frames: ByteArray) = frames.fold(ByteArray(0)) { acc, f -> acc + s(4, f) }
        val faulting = thread(frame(0x10, "go_crash", "/data/app/x/lib/libgo.so"), frame(0x20, "abort", "/system/lib64/libc.so"),
            frame(0x2a, "", "/data/app/x/lib/libgo.so"))
        val bystander = thread(frame(0x30, "idle", "/data/app/x/lib/libhev.so"))
        // The top-level field 6 value 5 matches the thread whose field 1 is 5, so the faulting
        // thread's frames are used and not the bystander's. The libc frame is dropped, and the
        // nameless frame becomes libgo.so:+2a.
        val stone = v(1, 99) + v(6, 5) + s(10, v(1, 11) + s(2, "SIGSEGV".toByteArray())) + s(5, ByteArray(3)) +
            s(16, v(1, 6) + s(2, bystander)) + s(16, v(1, 5) + s(2, faulting))
        assertEquals(CrashPrint.of("native", "SIGSEGV", listOf("libgo.so:go_crash", "libgo.so:+2a")),
            CrashTraces.tombstonePrint(ByteArrayInputStream(stone)))
        val foreign = v(6, 5) + s(16, v(1, 5) + s(2, thread(frame(0x1, "abort", "/system/lib64/libc.so"))))
        // With only a platform frame, that frame is kept, and without a field 10 entry the class
        // is just "signal".
        assertEquals(CrashPrint.of("native", "signal", listOf("libc.so:abort")), CrashPrint.ofTombstone(foreign))
        // A field 6 value matching no thread, a truncated buffer and both short malformed inputs
        // all give null.
        assertNull(CrashPrint.ofTombstone(v(6, 7) + s(16, v(1, 5) + s(2, faulting))))
        assertNull(CrashPrint.ofTombstone(stone.copyOf(stone.size - 3)))
        assertNull(CrashPrint.ofTombstone(byteArrayOf(0x08)))
        assertNull(CrashPrint.ofTombstone(byteArrayOf(0x0b, 1)))
    }

    @Test
    fun goCrashKeysOnAppFramesAndReportsRuntimeEvidence() {
        val panic = """
            |panic: runtime error: invalid memory address or nil pointer dereference
            |[signal SIGSEGV: segmentation violation code=0x1 addr=0x0 pc=0x4a2b]
            |
            |goroutine 7 gp=0xc000002 m=3 [running]:
            |panic({0x1, 0x2})
            |	/go/src/runtime/panic.go:1 +0x1
            |example.com/core/app.(*Conn).Read(0xc000010000, 0x1)
            |	/src/app/conn.go:42 +0x1d
            |runtime.gopanic(...)
            |app.main()
            |created by app.start in goroutine 1
            |	/src/app/start.go:5 +0x30
        """.trimMargin()
        // Runtime frames, panic(...), file lines and the created-by line are left out; the print
        // and frames both keep the two app functions, with the (*Conn) receiver form intact.
        val go = CrashPrint.readGo(panic)!!
        val shown = listOf("example.com/core/app.(*Conn).Read", "app.main")
        assertEquals(CrashPrint.of("go", "panic", shown), go.print)
        assertEquals(shown, go.frames)

        val fatal = """
            |fatal error: concurrent map writes
            |
            |runtime stack:
            |runtime.throw({0x1, 0x2})
            |runtime.mapassign_faststr(...)
            |app.helper(0x1)
            |
            |goroutine 3 [running]:
            |runtime.mapassign_faststr(0x1)
            |app.Store.Put(0x2)
        """.trimMargin()
        val f = CrashPrint.readGo(fatal)!!
        // For a fatal error the print keeps only app.Store.Put from the goroutine, while frames
        // also carry app.helper and a runtime frame.
        assertEquals(CrashPrint.of("go", "fatal", listOf("app.Store.Put")), f.print)
        assertEquals(listOf("runtime.mapassign_faststr", "app.helper", "app.Store.Put"), f.frames)
        // A goroutine with only runtime frames falls back to its first three, under class "go".
        assertEquals(CrashPrint.of("go", "go", listOf("runtime.a", "runtime.b", "runtime.c")),
            CrashPrint.ofGoCrash("goroutine 1 [running]:\nruntime.a()\nruntime.b()\nruntime.c()\nruntime.d()"))

        // Without a stack, the class is the panic or signal line with its variable parts removed:
        // bracketed indexes and numbers, a file path, and the code, addr and pc details.
        assertEquals(CrashPrint.of("go", "panic: runtime error: index out of range [] with length", emptyList()),
            CrashPrint.ofGoCrash("noise\npanic: runtime error: index out of range [5] with length 3"))
        assertEquals(CrashPrint.of("go", "panic: open no such file", emptyList()), CrashPrint.ofGoCrash("panic: open /data/a/x.txt: no such file"))
        assertEquals(CrashPrint.of("go", "[signal SIGSEGV: segmentation violation]", emptyList()),
            CrashPrint.ofGoCrash("[signal SIGSEGV: segmentation violation code=0x2 addr=0x8 pc=0x4a2b]"))
        assertNull(CrashPrint.ofGoCrash("all fine\n"))
    }

    @Test
    fun goSignalFatalAndNames() {
        fun sig(text: String) = CrashPrint.goSignal(text)
        // The code is read as signed hex, so 0xffffffffffffffff gives -1; the header form reads
        // sigcode instead.
        assertEquals(CrashPrint.GoSignal("SIGSEGV", 1), sig("x\n[signal SIGSEGV: segmentation violation code=0x1 addr=0x0 pc=0x1]"))
        assertEquals(CrashPrint.GoSignal("SIGBUS", -1), sig("[signal SIGBUS: bus error code=0xffffffffffffffff addr=0x0 pc=0x1]"))
        // An unlisted signal becomes "other", with no code.
        assertEquals(CrashPrint.GoSignal("other", null), sig("[signal SIGUSR1: user code=0x100 addr=0x0 pc=0x1]"))
        assertEquals(CrashPrint.GoSignal("SIGABRT", -6), sig("SIGABRT: abort\nPC=0x7b m=0 sigcode=-6\n"))
        assertEquals(CrashPrint.GoSignal("SIGILL", null), sig("SIGILL: illegal instruction"))
        assertNull(sig("panic: boom"))

        // Only a line starting with "fatal error:" classifies. A morestack on g0 line turns stack
        // overflow into morestack_g0, and unlisted errors are "other".
        assertEquals("concurrent_map", CrashPrint.goFatal("log\nfatal error: concurrent map writes\n"))
        assertEquals("morestack_g0", CrashPrint.goFatal("fatal error: stack overflow\nfatal: morestack on g0"))
        assertEquals("other", CrashPrint.goFatal("fatal error: out of memory"))
        assertNull(CrashPrint.goFatal("error: fatal error: stack overflow"))

        for (ok in listOf("main.run", "github.com/x/y.F", "app.(*T).M", "pkg.func1")) assertTrue(ok, CrashPrint.isGoName(ok))
        // Rejected: a bare domain, a file name, an absolute path, a leading dot, a hex-address
        // suffix, no dot, digits only, a space, and a 123-character name.
        for (bad in listOf("example.com", "main.go", "/abs/p.F", ".x.y", "a.b0x1f", "nodot", "123.456", "a b.c", "x".repeat(121) + ".f"))
            assertFalse(bad, CrashPrint.isGoName(bad))
    }

    @Test
    fun streamsAreReadOnlyUpToTheirBound() {
        val data = ByteArray(40_000) { it.toByte() }
        // readUpTo stops at its limit even with more data left.
        assertEquals(20_000, ByteArrayInputStream(data).readUpTo(20_000).size)
        // bounded(5) exposes five bytes: after skipping two, three remain, read as 2 to 4, then
        // end of stream.
        val bounded = ByteArrayInputStream(data).bounded(5)
        assertEquals(2L, bounded.skip(2))
        assertEquals(3, bounded.available())
        assertEquals(listOf<Byte>(2, 3, 4), bounded.readBytes().toList())
        assertEquals(-1, bounded.read())
    }

    /**
     * Writes a varint field: its key is the field number shifted left three with wire type 0,
     * followed by the value.
     */
    private fun v(tag: Int, value: Long) = varint((tag shl 3).toLong()) + varint(value)
    /**
     * Writes a length-delimited field: a key with wire type 2, then the byte count, then the
     * bytes.
     */
    private fun s(tag: Int, bytes: ByteArray) = varint((tag shl 3 or 2).toLong()) + varint(bytes.size.toLong()) + bytes
}
