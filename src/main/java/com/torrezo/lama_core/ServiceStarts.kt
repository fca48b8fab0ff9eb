package com.torrezo.lama_core

import java.security.SecureRandom

/**
 * Shared by every call. "%02x" gives two digits even for negative bytes, so ids match
 * ServiceStartLog's pattern.
 */
private val startIds = SecureRandom()

/**
 * The id of one recorded start: 8 random bytes as 16 hex digits.
 */
fun randomStartId(): String =
  ByteArray(8).also { startIds.nextBytes(it) }.joinToString("") { "%02x".format(it) }
