package com.torrezo.lama_core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

/** A protobuf varint. */
internal fun varint(value: Long): ByteArray {
    val out = ByteArrayOutputStream()
    var x = value
    while (x >= 0x80) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
    out.write(x.toInt())
    return out.toByteArray()
}

/** One GeoList entry holding [code], followed by [pad] filler bytes inside the entry. */
internal fun geoEntry(code: String, pad: Int = 0): ByteArray {
    val inner = byteArrayOf(10, code.length.toByte()) + code.toByteArray() + ByteArray(pad) { 1 }
    return byteArrayOf(10) + varint(inner.size.toLong()) + inner
}

/** A GeoList of [codes], the first padded past the 16 KB minimum. */
internal fun geoList(vararg codes: String, pad: Int = 20_000): ByteArray =
    codes.mapIndexed { i, c -> geoEntry(c, if (i == 0) pad else 0) }.fold(ByteArray(0)) { acc, x -> acc + x }

/** Lowercase hex SHA-256 of [bytes]. */
internal fun sha256Hex(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
