/*
 * Checks the refreshGeo plugin call end to end against a real loopback HTTPS server that serves a
 * valid geoip.dat and geosite.dat pair with .sha256 sidecars. withGeoServer makes a throwaway EC
 * certificate with the JDK keytool and points the JDK's default HTTPS socket factory at it for the
 * body's duration, restoring it afterwards. The tests cover refusal of untrusted hosts and plain
 * http, an applied refresh followed by a fresh one, and a connect whose config fails. That failed
 * connect falls back from the embedded pair to the downloaded one before it ends in terminalError.
 */
package com.torrezo.lama_core

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Geo refresh over loopback HTTPS (the JDK's TLS: Conscrypt off), its refusals, and the embedded-geo fallback. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class GeoRefreshTest {
    /** Serves a valid geo pair under https://localhost:port/geo/ while [body] runs. */
    private fun <T> withGeoServer(body: (base: String) -> T): T {
        // createTempFile reserves a unique name. Deleting that file and making a directory in its
        // place gives this run its own folder for the keystore.
        val dir = File.createTempFile("geo", "").apply { delete(); mkdirs() }
        val store = File(dir, "k.p12")
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "s", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        assertTrue(keytool.waitFor(20, TimeUnit.SECONDS) && keytool.exitValue() == 0)
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        // SunJSSE is requested explicitly, to match the Conscrypt-off mode. The same keystore
        // supplies both the key material and the trust anchor, so the self-signed certificate
        // verifies.
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        // Each file gets a sidecar in the sha256sum layout: the hex digest, two spaces, the name
        // and a newline.
        val files = mapOf("geoip.dat" to geoList("RU", "PRIVATE"), "geosite.dat" to geoList("CATEGORY-RU"))
            .flatMap { (name, b) -> listOf(name to b, "$name.sha256" to "${sha256Hex(b)}  $name\n".toByteArray()) }.toMap()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/geo/") { ex ->
            val b = files[ex.requestURI.path.removePrefix("/geo/")]
            // A length of -1 tells HttpServer to send no body, which is the case for unknown names
            // answered with 404.
            ex.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> b?.let(out::write) }
        }
        server.start()
        // The default factory is process-wide, so it is saved here and restored in finally.
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        try {
            return body("https://localhost:${server.address.port}/geo/")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    private fun request(base: String, trusted: String = "localhost") =
        mapOf("mode" to "full", "bases" to listOf(base), "meteredAfterDays" to 0, "trustedHosts" to listOf(trusted))

    @Test
    fun refreshGeo() = CoreHarness().use { h ->
        withGeoServer { base ->
            assertEquals("untrusted-host", h.call("refreshGeo", request(base, "example.org")).error?.code)
            // With the host trusted, plain http is refused as malformed rather than as untrusted.
            assertEquals("malformed", h.call("refreshGeo", request(base.replace("https", "http"))).error?.code)
            assertEquals("applied", h.call("refreshGeo", request(base)).value)
            // A second refresh with the same request, right after the first applied, reports
            // fresh.
            assertEquals("fresh", h.call("refreshGeo", request(base)).value)
        }
    }

    @Test
    fun embeddedFallbackAtStart() = CoreHarness().use { h ->
        withGeoServer { base -> assertEquals("applied", h.call("refreshGeo", request(base)).value) }
        // The stand-in's refusal of this config quotes it, so the failure names a geo database.
        h.call("connect", mapOf("config" to """{"routing": "geosite:category-ru""""))
        // Both lines must appear: the embedded pair is tried after the start fails, then the
        // downloaded pair after the embedded one fails. The log dump serves as the failure
        // message.
        h.waitFor(h.logs().toString(), 10_000) {
            h.logs().containsAll(listOf("geo apply embedded reason=start-failed", "geo apply downloaded reason=embedded-failed"))
        }
        // With both pairs failing, the session ends in terminalError.
        h.awaitPhase("terminalError")
    }
}
