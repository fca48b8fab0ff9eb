package com.torrezo.lama_core

import java.io.File
import java.io.IOException

/**
 * Remembers the print found for each exit, so an exit's traces are read only once and
 * later calls for the same exit get the same answer.
 */
class ExitPrintMarks(private val file: File) {

    /**
     * Returns the print remembered for [key], or computes it with [print] and remembers it.
     * A missing print is remembered too, as [NONE], so the traces are not read again.
     * Only the last [KEEP] marks are kept.
     */
    @Synchronized
    fun printOnce(key: String, print: () -> String?): String? {
        val claimed = read()
        // A remembered NONE comes back as null without calling print again.
        claimed[key]?.let { return it.takeIf { value -> value != NONE } }

        val value = print()
        claimed[key] = value ?: NONE
        // New keys go at the end of the map, so takeLast(64) drops the oldest marks first.
        write(claimed.entries.toList().takeLast(KEEP))
        return value
    }

    private fun read(): LinkedHashMap<String, String> {
        val claimed = LinkedHashMap<String, String>()
        try {
            if (!file.isFile) return claimed
            file.readLines().forEach { line ->
                val parts = line.split(' ')
                // Lines that are not exactly two space-separated parts are skipped.
                if (parts.size == 2) claimed[parts[0]] = parts[1]
            }
        } catch (_: IOException) {
            // An unreadable file only means prints are read again.
        }
        return claimed
    }

    private fun write(marks: List<Map.Entry<String, String>>) {
        try {
            file.parentFile?.mkdirs()
            // Written to a temporary file and renamed over the old one.
            val next = File(file.parentFile, ".${file.name}.tmp")
            next.writeText(marks.joinToString("") { (key, value) -> "$key $value\n" })
            // If the rename fails, the old file stays as it was and only the new mark is lost.
            if (!next.renameTo(file)) next.delete()
        } catch (_: IOException) {
            // A lost mark only means the print is read again.
        }
    }

    companion object {
        private const val NONE = "-"
        const val KEEP = 64
    }
}
