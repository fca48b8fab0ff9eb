/*
 * Scans a GeoList file as a run of tagged, varint length-prefixed entries and collects the code
 * that leads each one. The private Reader counts the bytes it consumes, so every bounds check in
 * read compares lengths against that position and the file size rather than stream state.
 */
package com.torrezo.lama_core

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/// A bounded read-only check of a GeoList file: repeated length-delimited
/// entries, each starting with an ASCII code field. Returns the set of codes,
/// or null on any structural deviation.
object GeoListFormat {
	private const val CODE_TAG = 10

	private const val ENTRY_TAG = 10

	private const val MAX_CODE_LENGTH = 64

	const val MAX_ENTRIES = 100_000

	fun codes(file: File, maxEntries: Int = MAX_ENTRIES): Set<String>? {
		val size = file.length()
		if (size <= 0) return null
		return try {
			BufferedInputStream(FileInputStream(file), 64 * 1024).use { input -> read(Reader(input), size, maxEntries) }
		} catch (_: IOException) {
			null
		}
	}

	private fun read(reader: Reader, size: Long, maxEntries: Int): Set<String>? {
		val codes = HashSet<String>()
		var entries = 0
		while (reader.position < size) {
			if (++entries > maxEntries || reader.readByte() != ENTRY_TAG) return null
			val length = reader.varint() ?: return null
			val start = reader.position
			// The length must be positive and fit in the bytes that are left. For example, with
			// size 100 and start 2, a length of 99 exceeds 98 and fails.
			if (length <= 0 || length > size - start) return null
			if (reader.readByte() != CODE_TAG) return null
			val codeLength = reader.varint() ?: return null
			// position - start covers the code tag and its length varint, so the code cannot spill
			// past its own entry.
			if (codeLength !in 1..MAX_CODE_LENGTH.toLong() ||
				reader.position - start + codeLength > length
			) {
				return null
			}
			val code = reader.bytes(codeLength.toInt()) ?: return null
			// Only printable ASCII from '!' to '~' is accepted, so spaces and control bytes fail.
			if (code.any { it !in 0x21..0x7e }) return null
			codes.add(String(code, Charsets.US_ASCII))
			// Skips the rest of the entry so the next pass starts exactly on the next entry
			// boundary.
			if (!reader.skip(start + length - reader.position)) return null
		}
		return if (entries <= 0) null else codes
	}

	private class Reader(private val input: InputStream) {
		var position = 0L
			private set

		fun readByte(): Int {
			val value = input.read()
			if (value >= 0) position++
			return value
		}

		fun varint(): Long? {
			var value = 0L
			// At most ten bytes are read, and a continuation bit on the tenth byte makes the
			// varint invalid.
			for (shift in 0 until 70 step 7) {
				val byte = readByte()
				if (byte < 0) return null
				value = value or ((byte and 0x7f).toLong() shl shift)
				if (byte and 0x80 == 0) return value
			}
			return null
		}

		fun bytes(count: Int): ByteArray? {
			val out = ByteArray(count)
			var written = 0
			while (written < count) {
				val read = input.read(out, written, count - written)
				if (read < 0) return null
				written += read
			}
			position += count
			return out
		}

		fun skip(count: Long): Boolean {
			var remaining = count
			while (remaining > 0) {
				val skipped = input.skip(remaining)
				// skip may return zero before the end of the stream, so reading a single byte
				// tells a real end from a stall.
				if (skipped <= 0) {
					if (readByte() < 0) return false
					remaining--
				} else {
					remaining -= skipped
					position += skipped
				}
			}
			return true
		}
	}
}
