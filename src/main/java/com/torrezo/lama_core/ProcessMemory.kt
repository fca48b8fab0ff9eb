package com.torrezo.lama_core

import java.io.File

/**
 * The peak resident set size of the whole process (`VmHWM`), in kB.
 */
internal object ProcessMemory {
    fun peakRssKb(): Long? = try {
        peakRssKb(File("/proc/self/status").readText())
    } catch (_: Exception) {
        null
    }

    /**
     * "VmHWM:   5120 kB" yields 5120; a missing line or another unit yields null.
     */
    fun peakRssKb(status: String): Long? = status
        .lineSequence()
        .firstOrNull { it.startsWith("VmHWM:") }
        ?.removePrefix("VmHWM:")
        ?.trim()
        ?.removeSuffix("kB")
        ?.trim()
        ?.toLongOrNull()
}
