package com.torrezo.lama_core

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
