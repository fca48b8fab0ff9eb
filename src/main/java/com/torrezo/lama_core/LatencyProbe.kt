/*
 * Measures TCP connect latency to a host and port within one overall timeout and returns a map
 * with "ms" and "kind". The host is resolved first, and only the time left after resolution is
 * given to the connect. When the tunnel is up, the socket is protected before it connects. Every
 * failure gives ms -1 and one of the KIND constants.
 */
package com.torrezo.lama_core

import android.os.SystemClock
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.nio.channels.SocketChannel

internal object LatencyProbe {

    const val KIND_DNS_FAILED = "dnsFailed"
    const val KIND_UNREACHABLE = "unreachable"
    const val KIND_TIMEOUT = "timeout"
    const val KIND_PROTECT_FAILED = "protectFailed"
    const val KIND_FAILED = "failed"

    fun measure(host: String, port: Int, timeoutMs: Int, tunnelUp: Boolean): Map<String, Any?> {
        // One deadline covers both resolution and connect: with timeoutMs 3000, a 1200 ms lookup
        // leaves 1800 ms for the connect.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        val ip = resolve(host, timeoutMs, tunnelUp)
            ?: return failure(KIND_DNS_FAILED)
        val remaining = (deadline - SystemClock.elapsedRealtime()).toInt()
        // A zero timeout would make connect wait without limit, so a spent budget is reported as a
        // timeout.
        if (remaining <= 0) return failure(KIND_TIMEOUT)
        val channel = SocketChannel.open()
        try {
            val socket = channel.socket()
            // Protection is tried only while the tunnel is up.
            if (tunnelUp && !SessionClient.protect(socket)) {
                return failure(KIND_PROTECT_FAILED)
            }
            val start = SystemClock.elapsedRealtime()
            socket.connect(InetSocketAddress(ip, port), remaining)
            // A null kind marks success.
            return mapOf("ms" to (SystemClock.elapsedRealtime() - start).toInt(), "kind" to null)
        } catch (_: SocketTimeoutException) {
            return failure(KIND_TIMEOUT)
        } catch (_: ConnectException) {
            return failure(KIND_UNREACHABLE)
        } catch (_: NoRouteToHostException) {
            return failure(KIND_UNREACHABLE)
        } catch (_: Exception) {
            return failure(KIND_FAILED)
        } finally {
            // Runs on every path, including the early protect failure, and any error from close is
            // ignored.
            try {
                channel.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun resolve(host: String, timeoutMs: Int, tunnelUp: Boolean): InetAddress? {
        // The resolver depends on tunnelUp, and a null answer ends up as dnsFailed in measure.
        val raw = ServerAddresses.forProbe(tunnelUp).resolve(host, timeoutMs) ?: return null
        return try {
            InetAddress.getByName(raw)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * -1 never occurs as a real measured time.
     */
    private fun failure(kind: String) = mapOf<String, Any?>("ms" to -1, "kind" to kind)
}
