/*
 * Produces local SOCKS settings: a free loopback port and a random user and password.
 */
package com.torrezo.lama_core

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom

internal class LocalSocks private constructor(
  val port: Int,
  val user: String,
  val pass: String
) {
  companion object {
    private val random = SecureRandom()

    fun open(): LocalSocks =
      LocalSocks(
        port = freeLoopbackPort(),
        user = secret(),
        pass = secret()
      )

    private fun freeLoopbackPort(): Int =
      ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun secret(): String =
      ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
  }
}
