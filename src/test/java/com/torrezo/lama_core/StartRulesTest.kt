/*
 * Pins down the start rules used by the service. StartRequest.of maps an intent's action, config
 * and reason to a request. StartFailure picks where a failed start goes and which outcome it
 * reports. FailureKind classifies a core error message case-sensitively by its text.
 * GeoStartFallback decides when a geo-data failure is tried again on embedded data and when to go
 * back.
 */
package com.torrezo.lama_core

import com.torrezo.lama_core.StartFailure.Route
import com.torrezo.lama_core.StartRequest.Resume
import com.torrezo.lama_core.StartRequest.Trigger
import com.torrezo.lama_core.TorreZoService.Companion.ACTION_CONNECT
import com.torrezo.lama_core.TorreZoService.Companion.ACTION_DISCONNECT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What a service intent means, and where a failed start goes. */
class StartRulesTest {
    @Test
    fun serviceIntentMeaning() {
        // Disconnect with reason expired and no config gives Expired; with a config and reason
        // user it is a plain Disconnect.
        assertEquals(StartRequest.Expired, StartRequest.of(ACTION_DISCONNECT, null, reason = "expired"))
        assertEquals(StartRequest.Disconnect, StartRequest.of(ACTION_DISCONNECT, "{}", reason = "user"))
        // A config makes a Connect carrying both numbers; without one, a connect action or no
        // action resumes as a system restart, and the VpnService action means always-on.
        assertEquals(StartRequest.Connect("{}", 7L, 9L), StartRequest.of(ACTION_CONNECT, "{}", 7L, 9L))
        assertEquals(Resume(Trigger.SYSTEM_RESTART), StartRequest.of(ACTION_CONNECT, null))
        assertEquals(Resume(Trigger.SYSTEM_RESTART), StartRequest.of(null, null))
        assertEquals(Resume(Trigger.ALWAYS_ON), StartRequest.of("android.net.VpnService", null))
    }

    @Test
    fun failedStartRouteAndOutcome() {
        // With both flags true the failure goes to the supervisor, with only the first it ends,
        // and with only the second it starts again.
        assertEquals(Route.SUPERVISOR, StartFailure.route(true, true, "configInvalid"))
        assertEquals(Route.END, StartFailure.route(true, false, "permissionMissing"))
        assertEquals(Route.START_AGAIN, StartFailure.route(false, true, null))
        // With the middle flag true the kind is kept; with it false and establish refused the
        // outcome becomes permissionMissing; coreCrashed without a refusal gives no outcome.
        assertEquals("configInvalid", StartFailure.outcome("configInvalid", true, establishRefused = true))
        assertEquals("permissionMissing", StartFailure.outcome("configInvalid", false, establishRefused = true))
        assertNull(StartFailure.outcome("coreCrashed", true, establishRefused = false))
    }

    @Test
    fun failureKindFromMessage() {
        assertEquals("unknown", FailureKind.of(null))
        // "start: config:" and "core.New failed" count as config errors, while "start: listen"
        // counts as a core crash.
        assertEquals("configInvalid", FailureKind.of("start: config: bad json"))
        assertEquals("configInvalid", FailureKind.of("core.New failed"))
        assertEquals("coreCrashed", FailureKind.of("start: listen tcp"))
        assertEquals("tunnelFailed", FailureKind.of("establish returned null"))
        // A capital "Config" is not matched.
        assertEquals("unknown", FailureKind.of("Config: case matters"))
        // Only the lowercase geo words match, so null and GEOIP give false.
        assertEquals(listOf(false, false, true, true, true), listOf(null, "GEOIP", "geoip", "geosite", "geodata").map(FailureKind::geoRelated))
    }

    @Test
    fun geoFallbackTrial() {
        val g = GeoStartFallback()
        // A geo error off the downloaded pair, or a non-geo error on it, is judged as usual.
        assertEquals(GeoStartFallback.Step.JUDGE, g.onStartFailed("geosite missing", onDownloadedPair = false))
        assertEquals(GeoStartFallback.Step.JUDGE, g.onStartFailed("config: bad", onDownloadedPair = true))
        // A geo error on the downloaded pair starts a trial on the embedded data.
        assertEquals(GeoStartFallback.Step.TRY_EMBEDDED, g.onStartFailed("open geoip.dat", onDownloadedPair = true))
        // Any failure during the trial goes back to the downloaded pair.
        assertEquals(GeoStartFallback.Step.BACK_TO_DOWNLOADED, g.onStartFailed("start: other", onDownloadedPair = false))
        assertEquals(GeoStartFallback.Step.TRY_EMBEDDED, g.onStartFailed("geodata", onDownloadedPair = true))
        // The first onCoreUp after a trial returns true, and the next one false.
        assertEquals(listOf(true, false), listOf(g.onCoreUp(), g.onCoreUp()))
        g.onStartFailed("geoip", onDownloadedPair = true)
        g.reset()
        // After reset, a non-geo failure on the downloaded pair is judged as usual.
        assertEquals(GeoStartFallback.Step.JUDGE, g.onStartFailed("start: x", onDownloadedPair = true))
    }
}
