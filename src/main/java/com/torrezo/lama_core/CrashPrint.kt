package com.torrezo.lama_core

import java.security.MessageDigest

/**
 * Identity of a crash, shared by the native handler and the JVM handler.
 *
 * Two crashes are the same crash when [kind], [klass] and their topmost [FRAMES] app frames
 * agree. Deeper causes and platform frames are dropped. The digest has no timestamp and no
 * per-run data.
 */
object CrashPrint {

    /** How many leading frames key a crash: the throw site plus its first callers. */
    const val FRAMES = 5

    /** How many top frames key a crash that has no app frames at all. */
    private const val FOREIGN_FRAMES = 3

    /** How many frames of the Go `runtime stack:` section are kept. */
    private const val SYSTEM_FRAMES = 3

    /** The header of the Go runtime's own stack in a crash file. */
    private const val SYSTEM_STACK = "runtime stack:"

    /** Platform and runtime frames, which do not identify an app's bug. */
    private val PLATFORM = listOf(
        "java.", "javax.", "jdk.", "sun.",
        "kotlin.", "kotlinx.",
        "android.", "androidx.", "dalvik.", "libcore.",
        "com.android.", "com.google.android.",
        "org.json.",
        "io.flutter."
    )

    /** Signal numbers and the names kept in a signature. */
    private val SIGNALS = mapOf(
        4 to "SIGILL", 5 to "SIGTRAP", 6 to "SIGABRT", 7 to "SIGBUS",
        8 to "SIGFPE", 11 to "SIGSEGV", 31 to "SIGSYS"
    )

    /** SHA-256 of [kind], [klass] and the first [FRAMES] frames joined by `|`; its first 6 bytes as 12 hex digits. */
    fun of(kind: String, klass: String, frames: List<String>): String {
        // A signal with no frames hashes "native|SIGSEGV"; frames past the first FRAMES are
        // dropped before joining.
        val key = (listOf(kind, klass) + frames.take(FRAMES)).joinToString("|").toByteArray()
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        // Bytes are signed, so masking keeps -1 as "ff" rather than "ffffffff"; 6 bytes give
        // exactly 12 hex digits.
        return digest.take(6).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * The deepest cause in the chain that has application frames keys the print; when no cause
     * has any, the top frames of [error] do.
     */
    fun ofThrowable(error: Throwable): String {
        // The cause chain is walked outermost first, stopping at a cause that is its own cause and
        // after 16 links so a cycle cannot loop forever; it is then reversed so the deepest cause
        // is tried first.
        for (cause in generateSequence(error) { c -> c.cause?.takeIf { it !== c } }.take(16).toList().asReversed()) {
            val app = cause.stackTrace.map { "${it.className}.${it.methodName}" }.filter(::isAppFrame)
            if (app.isNotEmpty()) return of("jvm", cause.javaClass.name, app)
        }
        // The fallback keys on the outermost error and its class, not on the deepest cause.
        val top = error.stackTrace.take(FOREIGN_FRAMES).map { "${it.className}.${it.methodName}" }
        return of("jvm", error.javaClass.name, top)
    }

    /** An uncaught signal; the signal alone is its identity. */
    fun ofSignal(signal: Int): String =
        of("native", SIGNALS[signal] ?: "signal-$signal", emptyList())

    /** An already-written tombstone, reduced to signature-only material; null when it cannot be read. */
    fun ofTombstone(bytes: ByteArray): String? {
        // Malformed protobuf throws IOException and maps to null, the same as a tombstone with no
        // faulting thread.
        val stone = try {
            Tombstone.parse(bytes)
        } catch (e: java.io.IOException) {
            return null
        } ?: return null
        val app = stone.frames.filter { isAppLibrary(it.file) }.map { it.print() }
        // With no frame in an app library, the top frames key the print instead.
        val keys = app.ifEmpty { stone.frames.take(FOREIGN_FRAMES).map { it.print() } }
        // A tombstone without a signal name still hashes, under the literal "signal".
        return of("native", stone.signal ?: "signal", keys)
    }

    /**
     * The main thread's stack of an ANR trace, keyed on its app frames, or on its top frames when
     * it has none. Null when the trace has no main thread.
     */
    fun ofAnr(lines: Sequence<String>): String? {
        // Frames run from the line after the "main" thread header up to the first blank line.
        val main = lines.dropWhile { it.startsWith("\"main\"").not() }.drop(1).takeWhile(String::isNotBlank).toList()
        if (main.isEmpty()) return null
        val frames = main.mapNotNull(::anrFrame)
        val app = frames.filter { it.ours }.map { it.text }
        return of("anr", "main", app.ifEmpty { frames.take(FOREIGN_FRAMES).map { it.text } })
    }

    /** A Go crash, parsed from an already-written crash file; see [readGo]. */
    fun ofGoCrash(text: String): String? = readGo(text)?.print

    /** The signature material parsed out of one crash body, see [ofGoCrash]. */
    class GoCrash(val print: String, val frames: List<String>)

    /** Parses one crash body (see [ofGoCrash]) into its signature material. */
    fun readGo(text: String): GoCrash? {
        val lines = text.lineSequence().toList()
        val goroutine = lines.indexOfFirst { it.matches(GOROUTINE) }
        if (goroutine < 0) {
            // Without a goroutine header, the first crash line alone keys the print
            val line = lines.firstOrNull { it.matches(GO_CRASH_LINE) } ?: return null
            // "panic: runtime error: index out of range [5] with length 3" keys as "panic: runtime
            // error: index out of range [] with length".
            return GoCrash(of("go", goCrashClass(line), emptyList()), emptyList())
        }
        val klass = when {
            // A body with both a panic line and a fatal error line is classed as panic.
            lines.any { it.startsWith("panic: ") } -> "panic"
            lines.any { it.startsWith("fatal error: ") } -> "fatal"
            else -> "go"
        }
        /**
         * The goroutine's stack ends at a blank line or at its "created by" line, so the creator's
         * frames never key the print.
         */
        val body = lines.drop(goroutine + 1).takeWhile { it.isNotBlank() && !it.startsWith("created by ") }
        val functions = body.filter { it.matches(GO_FRAME) }.map { goFunction(it) }
        /**
         * The bare "panic" frame and runtime and internal packages are dropped so frames of the
         * app's own code key the print.
         */
        val surviving = functions.filter { !it.startsWith("runtime.") && !it.startsWith("runtime/") && !it.startsWith("internal/") && it != "panic" }
        // When every frame is runtime code, the top frames are kept rather than none.
        val shown = surviving.ifEmpty { functions.take(FOREIGN_FRAMES) }
        // The `runtime stack:` section before the goroutine, minus the frames of the dying itself,
        // leads the frames that are reported alongside the print.
        var log = false
        val own = ArrayList<String>()
        /**
         * Only lines before the goroutine header are scanned; the header line is collected and
         * dropped below.
         */
        for (line in lines.take(goroutine)) {
            if (log) own.add(line) else if (line == SYSTEM_STACK) { log = true; own.add(line) }
        }
        val evidence = own.drop(1).takeWhile { it.isNotBlank() }.filter { it.matches(GO_FRAME) }.map { goFunction(it) }
            .filter { it !in DYING_FRAMES }.take(SYSTEM_FRAMES)
        /**
         * Evidence frames come first and the cap of FRAMES applies before the name filter, so
         * fewer than FRAMES may be reported; the print itself never includes evidence.
         */
        return GoCrash(of("go", klass, shown), (evidence + shown).take(FRAMES).filter(::isGoName))
    }

    /**
     * The class of the last fatal line a Go process wrote to [stderr]: its prefix in
     * [FATAL_CLASSES], or `other`. Null when there is no fatal line.
     */
    fun goFatal(stderr: String): String? {
        // With several fatal lines, the last one decides the class.
        val line = stderr.lineSequence().mapNotNull { l ->
            FATAL_PREFIXES.firstOrNull { l.startsWith(it) }?.let(l::removePrefix)
        }.lastOrNull() ?: return null
        return FATAL_CLASSES.firstOrNull { line.startsWith(it.first) }?.second ?: "other"
    }

    data class GoSignal(val name: String, val code: Int?)

    /**
     * The signal a hard crash inside Go died of and its `si_code`, from either a
     * `[signal … code=0x…]` line (hex) or a `SIG…:` line followed by `PC=… sigcode=…` (decimal).
     */
    fun goSignal(text: String): GoSignal? {
        val lines = text.lineSequence().toList()
        for ((index, line) in lines.withIndex()) {
            THROW_SIGNAL.matchEntire(line)?.let {
                // A 16-digit code wraps through ULong, so code=0xffffffffffffffff becomes -1,
                // which is in range and kept.
                return GoSignal(signalName(it.groupValues[1]), it.groupValues[2].toULongOrNull(16)?.toLong().sigcode())
            }
            val match = FATAL_SIGNAL.matchEntire(line) ?: continue
            // The sigcode sits on the line after the signal line.
            val code = lines.getOrNull(index + 1)?.let(FATAL_SIGCODE::find)?.groupValues?.get(1)?.toLongOrNull()
            return GoSignal(signalName(match.groupValues[1]), code.sigcode())
        }
        return null
    }

    /** Only names in [SIGNALS] are kept; anything else is `other`. */
    private fun signalName(raw: String) = if (raw in SIGNALS.values) raw else "other"

    /**
     * Codes outside -64..255 are dropped to null rather than truncated into an Int.
     */
    private fun Long?.sigcode(): Int? = this?.takeIf { it in -64..255 }?.toInt()

    /** Whether [name] looks like a Go function name rather than a path, a file or a host, and so may be shown. */
    fun isGoName(name: String): Boolean {
        // Names are 1 to 120 of the allowed characters and must hold a letter; any hex literal
        // rejects them.
        if (!name.matches(GO_NAME_CHARS) || name.none { it.isLetter() }) return false
        if (name.startsWith("/") || name.startsWith(".") || "//" in name || HEX.containsMatchIn(name)) return false
        // A function name has a dot after its package path.
        val pkg = name.substringAfterLast('/').indexOf('.')
        if (pkg <= 0) return false
        val labels = name.split('.')
        // A bare host name.
        if (!name.contains('/') && name.matches(HOST_LIKE) && labels.last() in TLDS) return false
        // A file name.
        if (PLAIN.matches(name) && labels.last().lowercase() in FILE_EXTENSIONS) return false
        return true
    }

    /**
     * "[signal SIGSEGV: segmentation violation code=0x1 addr=0x0 pc=0x4a2b]" reduces to "[signal
     * SIGSEGV: segmentation violation]"; the pattern stops each value at "]".
     */
    private fun goCrashClass(line: String): String =
        if (line.startsWith("panic: ")) goCrashLine(line)
            // drop tokens that hold a path, a qualified name or a version
            .replace(Regex("\\S*[./@]\\S*"), "")
            .replace(Regex("\\s+"), " ").trim()
        else goCrashLine(line)

    /** Drops `key=value` pairs, hex values and digits, which vary between runs. */
    private fun goCrashLine(line: String) =
        line.replace(Regex("\\s*\\b[A-Za-z]+=[^\\s\\]]+"), "").replace(Regex("0x\\p{XDigit}+|\\d+"), "").replace(Regex("\\s+"), " ").trim()

    private fun goFunction(line: String): String {
        var s = line.trim()
        // "main.run(0xc000010000, 0x1)" becomes "main.run"; a line starting with "(" is kept
        // whole.
        if (s.endsWith(")")) s.lastIndexOf('(').takeIf { it > 0 }?.let { s = s.substring(0, it) }
        return s
    }

    // ── ANR ──────────────────────────────────────────────────────────────────────────────────────

    private class AnrFrame(val text: String, val ours: Boolean)

    /**
     * A java frame prints as `at com.example.Foo.bar(...)` and keys on its method. A native one,
     * `native: #NN pc <relative pc> <library> (<symbol>+<offset>)`, keys on its library and its
     * symbol, or on its relative pc when it has no symbol.
     */
    private fun anrFrame(raw: String): AnrFrame? {
        val line = raw.trim()
        if (line.startsWith("at ")) {
            val method = line.removePrefix("at ").substringBefore('(')
            return AnrFrame(method, isAppFrame(method))
        }
        if (!line.startsWith("native: ")) return null
        /**
         * "native: #00 pc 000123ab /system/lib64/libc.so (abort+164)" splits so column 3 is the pc
         * and column 4 the library, giving "libc.so:abort".
         */
        val cols = line.split(Regex("\\s+"))
        val pc = cols.getOrNull(3) ?: return null
        val lib = cols.getOrNull(4) ?: return null
        // The symbol is the first parenthesised group that is neither an offset nor a BuildId.
        val symbol = Regex("\\(([^()]*)\\)").findAll(line.substringAfter(lib))
            .map { it.groupValues[1] }
            .firstOrNull { !it.startsWith("offset ") && !it.startsWith("BuildId:") }
            ?.substringBefore('+')
        /**
         * "000123ab" becomes "123ab"; an all-zero pc becomes "0" rather than empty.
         */
        val rel = pc.trimStart('0').ifEmpty { "0" }
        return AnrFrame(libraryFrame(lib, symbol, rel), isAppLibrary(lib))
    }

    private fun isAppFrame(method: String) = PLATFORM.none(method::startsWith)

    /**
     * Only libraries under /data/ count as the app's; system libraries never do.
     */
    private fun isAppLibrary(path: String) = path.startsWith("/data/")

    // ── tombstone ────────────────────────────────────────────────────────────────────────────────

    /**
     * A frame reduced to `library:function`, or to `library:+relpc` when it has no function.
     * The absolute address is left out.
     */
    private fun libraryFrame(path: String, function: String?, relPcHex: String): String {
        // "/data/app/x/base.apk!libgo.so" reduces to "libgo.so".
        val lib = path.substringAfterLast('/').substringAfterLast('!')
        return if (!function.isNullOrEmpty()) "$lib:$function" else "$lib:+$relPcHex"
    }

    private class Tombstone(val signal: String?, val frames: List<Frame>) {
        /** `function` is empty when the tombstone has none. */
        class Frame(val file: String, val function: String, val relPc: Long) {
            fun print() = libraryFrame(file, function, java.lang.Long.toHexString(relPc))
        }

        companion object {
            // the fields read at the top level, everything else in the file is skipped
            private const val TID = 6
            private const val SIGNAL_INFO = 10
            private const val THREADS = 16
            private const val SIGNAL_NAME = 2      // inside the signal info
            private const val THREAD_BACKTRACE = 4 // inside a thread
            // inside a backtrace frame
            private const val FRAME_REL_PC = 1
            private const val FRAME_FUNCTION = 4
            private const val FRAME_FILE = 6
            private const val ENTRY_KEY = 1        // map entry: thread id
            private const val ENTRY_VALUE = 2      // map entry: thread

            fun parse(bytes: ByteArray): Tombstone? {
                var faulting: Long? = null
                var signal: String? = null
                val threads = LinkedHashMap<Long, List<Frame>>()
                // Only the faulting thread's frames are kept; a thread id seen twice keeps its
                // last frames.
                ProtoReader(bytes).forEach { tag, reader ->
                    when (tag) {
                        TID -> faulting = reader.varint()
                        SIGNAL_INFO -> ProtoReader(reader.bytes()).forEach { t, r ->
                            if (t == SIGNAL_NAME) signal = r.string() else r.skip()
                        }
                        THREADS -> {
                            var tid: Long? = null
                            var frames: List<Frame> = emptyList()
                            ProtoReader(reader.bytes()).forEach { t, r ->
                                when (t) {
                                    ENTRY_KEY -> tid = r.varint()
                                    ENTRY_VALUE -> frames = thread(r.bytes())
                                    else -> r.skip()
                                }
                            }
                            tid?.let { threads[it] = frames }
                        }
                        else -> reader.skip()
                    }
                }
                // Null when the file names no faulting thread or that thread has no entry.
                val tid = faulting ?: return null
                val frames = threads[tid] ?: return null
                return Tombstone(signal, frames)
            }

            private fun thread(bytes: ByteArray): List<Frame> {
                val frames = ArrayList<Frame>()
                ProtoReader(bytes).forEach { tag, reader ->
                    if (tag == THREAD_BACKTRACE) frames.add(frame(reader.bytes())) else reader.skip()
                }
                return frames
            }

            private fun frame(bytes: ByteArray): Frame {
                // Fields absent from a frame stay 0 or empty, which libraryFrame prints as a
                // relative pc.
                var relPc = 0L; var function = ""; var file = ""
                ProtoReader(bytes).forEach { tag, reader ->
                    when (tag) {
                        FRAME_REL_PC -> relPc = reader.varint()
                        FRAME_FUNCTION -> function = reader.string()
                        FRAME_FILE -> file = reader.string()
                        else -> reader.skip()
                    }
                }
                return Frame(file, function, relPc)
            }
        }
    }

    /** A protobuf wire reader, only of what this file needs. */
    private class ProtoReader(bytes: ByteArray) {
        private val input = java.io.ByteArrayInputStream(bytes)
        /**
         * Set by the last key read; varint, bytes and skip check against it.
         */
        private var wireType = 0

        fun forEach(each: (tag: Int, reader: ProtoReader) -> Unit) {
            while (input.available() > 0) {
                // A key packs tag and wire type as tag*8+type: bytes 0x82 0x01 are 130, tag 16
                // with type 2.
                val key = rawVarint()
                wireType = (key and 7).toInt()
                val tag = (key ushr 3).toInt()
                if (tag == 0) throw java.io.IOException("field 0")
                // The callback must read or skip the field, or the next loop reads its payload as
                // a key.
                each(tag, this)
            }
        }

        fun varint(): Long {
            if (wireType != 0) throw java.io.IOException("not a varint")
            return rawVarint()
        }

        fun bytes(): ByteArray {
            if (wireType != 2) throw java.io.IOException("not length-delimited")
            val length = rawVarint()
            // The length is checked against the remaining input before allocating, so a huge or
            // negative varint cannot allocate; read then fills the whole array.
            if (length < 0 || length > input.available()) throw java.io.IOException("length")
            return ByteArray(length.toInt()).also { input.read(it) }
        }

        fun string(): String = bytes().toString(Charsets.UTF_8)

        fun skip() = when (wireType) {
            0 -> { rawVarint(); Unit }
            // Type 1 is 8 fixed bytes, type 5 is 4; group types 3 and 4 fall to the exception.
            1 -> skipBytes(8)
            2 -> { bytes(); Unit }
            5 -> skipBytes(4)
            else -> throw java.io.IOException("wire type $wireType")
        }

        private fun skipBytes(n: Long) {
            if (input.available() < n) throw java.io.IOException("short")
            input.skip(n)
        }

        private fun rawVarint(): Long {
            var result = 0L
            // At most 10 bytes are read, the last at shift 63; a tenth byte with its continuation
            // bit set throws.
            for (shift in 0..63 step 7) {
                val b = input.read()
                if (b < 0) throw java.io.IOException("short varint")
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
            }
            throw java.io.IOException("long varint")
        }
    }

    /** The prefixes of a fatal line on Go's stderr. */
    private val FATAL_PREFIXES = listOf("fatal error: ", "fatal: ")

    /** Fatal messages by prefix, and the class each folds to. */
    private val FATAL_CLASSES = listOf(
        "unexpected signal during runtime execution" to "unexpected_signal",
        "found bad pointer in Go heap" to "bad_pointer",
        "stack overflow" to "stack_overflow",
        "morestack on g0" to "morestack_g0",
        "concurrent map " to "concurrent_map")

    /** The signal lines and the `sigcode=` that qualifies them, see [goSignal]. */
    private val THROW_SIGNAL = Regex("\\[signal (\\S+?):? .*?\\bcode=0x(\\p{XDigit}{1,16}) .*]")
    private val FATAL_SIGNAL = Regex("(SIG[A-Z0-9]+): .*")
    private val FATAL_SIGCODE = Regex("^PC=0x\\p{XDigit}+ m=\\d+ sigcode=(-?\\d+)")

    /** The only characters a Go name may hold; [isGoName] narrows it further. */
    private val GO_NAME_CHARS = Regex("[A-Za-z0-9_.*()\\[\\]/-]{1,120}")
    private val HEX = Regex("0[xX][0-9A-Fa-f]")
    private val HOST_LIKE = Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)+")
    private val PLAIN = Regex("[A-Za-z0-9_./-]+")
    /** Top-level domains that mark a dotted name as a host. */
    private val TLDS = setOf("com", "net", "org", "ru", "su", "io", "me", "info", "online", "site", "app",
        "dev", "xyz", "top", "pro", "biz", "link", "cloud", "tech", "cc", "co", "uk", "de", "nl", "fi", "ee", "lt", "lv", "kz", "ua", "by")
    /** Extensions that mark a dotted name as a file. */
    private val FILE_EXTENSIONS = setOf("go", "log", "so", "txt", "json", "dat", "xml", "yaml", "yml", "conf", "db", "apk")
    /**
     * Matches headers such as "goroutine 1 [running]:", with optional key=value pairs and a
     * trailing braced part.
     */
    private val GOROUTINE = Regex("goroutine \\d+(?: [a-z]+=\\S+)* \\[.*](?: \\{.*\\})?:")
    /** Runtime frames of the dying itself, skipped in the `runtime stack:` section. */
    private val DYING_FRAMES = setOf(
        "runtime.throw", "runtime.throw.func1",
        "runtime.fatalthrow", "runtime.fatalthrow.func1",
        "runtime.fatalpanic", "runtime.fatalpanic.func1",
        "runtime.sigpanic", "runtime.panicmem", "runtime.panicmemAddr",
        "runtime.systemstack", "runtime.mcall",
        "runtime.crash", "runtime.dieFromSignal",
        "runtime.sighandler", "runtime.sigtrampgo", "runtime.sigtramp")
    private val GO_FRAME = Regex("[^\\s(]\\S*\\(.*\\)")
    /** Lines the runtime ends a process with. */
    private val GO_CRASH_LINE = Regex("(?:panic: |fatal error: |SIG[A-Z0-9]+: |unexpected signal|\\[signal ).*")
}
