package com.torrezo.lama_core

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * [GeoTransport] over HttpURLConnection. Failures come back as reasons: `http-<code>`, `timeout`,
 * `io`, and `size` for a file longer than allowed.
 */
class HttpGeoTransport : GeoTransport {
    override fun sidecar(url: String): GeoSum =
        try {
            fetch(url) { connection ->
                when (val code = connection.responseCode) {
                    HttpURLConnection.HTTP_NOT_FOUND -> GeoSum.Missing
                    HttpURLConnection.HTTP_OK -> {
                        // A sidecar is one line; only its head is read, so an error page costs little.
                        val head = connection.inputStream.bufferedReader().use { reader ->
                            val chars = CharArray(SIDECAR_MAX_CHARS)
                            var filled = 0
                            while (filled < chars.size) {
                                val read = reader.read(chars, filled, chars.size - filled)
                                if (read < 0) break
                                filled += read
                            }
                            String(chars, 0, filled)
                        }
                        GeoRefresher.parseSidecar(head)?.let { GeoSum.Published(it) } ?: GeoSum.Missing
                    }
                    else -> GeoSum.Failed("http-$code")
                }
            }
        } catch (e: IOException) {
            GeoSum.Failed(reasonOf(e))
        }

    override fun download(url: String, maxBytes: Long, to: File): GeoFetch =
        try {
            fetch(url) { connection ->
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) return@fetch GeoFetch.Failed("http-$code")
                // A declared length over the limit fails before anything is written.
                if (connection.contentLengthLong > maxBytes) return@fetch GeoFetch.Failed("size")
                var kept = 0L
                connection.inputStream.use { input ->
                    to.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            kept += read
                            if (kept > maxBytes) return@fetch GeoFetch.Failed("size")
                            output.write(buffer, 0, read)
                        }
                    }
                }
                GeoFetch.Downloaded(connection.getHeaderField("Last-Modified"))
            }
        } catch (e: IOException) {
            GeoFetch.Failed(reasonOf(e))
        }

    private fun <T> fetch(url: String, read: (HttpURLConnection) -> T): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun reasonOf(e: IOException): String = if (e is SocketTimeoutException) "timeout" else "io"

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        // The most of a sidecar body that is read: parseSidecar needs only its first 65 characters
        // (the hash and a separator), so a longer body, such as an error page, is cut here.
        const val SIDECAR_MAX_CHARS = 4096
    }
}
