@file:JvmName("CrashTracesKt")

package com.torrezo.lama_core

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream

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
