package com.torrezo.lama_core

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream

/** [CrashPrint], read off the platform's evidence: the tombstone, or the ANR report. */
object CrashTraces {

    /**
     * 1 shl 20 = 1,048,576 bytes caps how much of a trace is held or scanned.
     */
    const val MAX_BYTES = 1 shl 20

    /** Reads at most [MAX_BYTES] of the tombstone. */
    fun tombstonePrint(input: InputStream): String? =
        CrashPrint.ofTombstone(input.readUpTo(MAX_BYTES))

    /** Reads at most [MAX_BYTES] of the ANR report, line by line. */
    fun anrPrint(input: InputStream): String? =
        input.bounded(MAX_BYTES.toLong()).bufferedReader()
            .use { CrashPrint.ofAnr(it.lineSequence()) }
}

fun InputStream.readUpTo(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(16384)
    while (out.size() < max) {
        // Each read asks for no more than what is left, so the result never exceeds max. For
        // example, max 20000 reads 16384, then 3616.
        val n = read(buffer, 0, minOf(buffer.size, max - out.size()))
        if (n < 0) break
        out.write(buffer, 0, n)
    }
    return out.toByteArray()
}

/** A view onto at most [max] bytes of this stream. */
fun InputStream.bounded(max: Long): InputStream = object : FilterInputStream(this) {
    private var left = max

    override fun read(): Int {
        if (left <= 0) return -1
        val b = super.read()
        if (b >= 0) left--
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        val n = super.read(b, off, minOf(len.toLong(), left).toInt())
        // End of stream (-1) leaves the count unchanged.
        if (n > 0) left -= n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(minOf(n, left))
        left -= skipped
        return skipped
    }

    // The count is capped so callers never expect bytes beyond the limit.
    override fun available(): Int = minOf(super.available().toLong(), left).toInt()
}
