/*
 * Checks the rules the app applies without Android runtime state. These cover exit reasons turned
 * into causes and kinds, the Play country lookup and its timeout, signing match, push option
 * selection and storage, push payload shaping, the review channel and memory class. Most tests map
 * a list of inputs through a rule and compare the result with an expected list, so each position
 * pairs one input with one answer.
 */
package com.welvilia.torrezo

import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
import android.app.ApplicationExitInfo.REASON_EXIT_SELF
import android.app.ApplicationExitInfo.REASON_FREEZER
import android.app.ApplicationExitInfo.REASON_LOW_MEMORY
import android.app.ApplicationExitInfo.REASON_OTHER
import android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED
import android.app.ApplicationExitInfo.REASON_SIGNALED
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import com.welvilia.torrezo.billing.PlayCountry
import com.welvilia.torrezo.billing.PlaySigning
import com.welvilia.torrezo.metrica.AppMetricaDeviceId
import com.welvilia.torrezo.push.PushOptions
import com.welvilia.torrezo.push.PushPayload
import com.welvilia.torrezo.push.PushReceived
import com.welvilia.torrezo.push.SavedPushOptions
import com.welvilia.torrezo.review.ReviewChannel
import io.flutter.plugin.common.DartSide
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's pure rules. */
class AppRulesTest {
    @Test fun exitCauses() {
        // Signal 6 maps to core and signal 9 with an LMK summary maps to memory; for user
        // requests, the summary separates remove task (swiped) from stop (user_stop).
        assertEquals("core", ExitCauses.of(REASON_SIGNALED, 6, null))
        assertEquals("memory", ExitCauses.of(REASON_SIGNALED, 9, "killed by LMK"))
        assertEquals("swiped", ExitCauses.of(REASON_USER_REQUESTED, 0, "remove task"))
        assertEquals("user_stop", ExitCauses.of(REASON_USER_REQUESTED, 0, "stop"))
        // The reason code outranks the summary: low memory stays memory despite a swipe summary,
        // and a crash yields no cause even with a low memory summary.
        assertEquals("memory", ExitCauses.of(REASON_LOW_MEMORY, 0, "swipe"))
        assertNull(ExitCauses.of(REASON_CRASH, 0, "low memory"))
        assertEquals("battery", ExitCauses.of(REASON_FREEZER, 0, null))
        // For REASON_OTHER the summary text picks swiped or battery, and a missing summary gives
        // other.
        assertEquals("swiped", ExitCauses.of(REASON_OTHER, 0, "Clean memory"))
        assertEquals("battery", ExitCauses.of(REASON_OTHER, 0, "doze oom"))
        assertEquals("other", ExitCauses.of(REASON_OTHER, 0, null))
    }

    @Test fun processExitKinds() {
        // Exit-self and package-updated have no kind, while signaled and other both count as
        // killed.
        assertEquals(listOf("crash", "crash_native", "anr", "killed", "killed", null, null),
            listOf(REASON_CRASH, REASON_CRASH_NATIVE, REASON_ANR, REASON_SIGNALED, REASON_OTHER,
                REASON_EXIT_SELF, REASON_PACKAGE_UPDATED).map(ProcessExitKinds::kindOf))
        // Only crash, native crash and ANR exits carry a print.
        assertEquals(setOf("crash", "crash_native", "anr"), ProcessExitKinds.WITH_PRINT)
    }

    @Test fun playCountry() {
        assertTrue(PlayCountry.asksPlay("play", false))
        assertTrue(PlayCountry.asksPlay("other", true))
        assertFalse(PlayCountry.asksPlay("none", false))
        // A null, a string such as "5000" and a value below 2,000 all give 2,000; 2,500.7
        // truncates to 2,500; 60,000 is capped at 30,000.
        assertEquals(listOf(2_000L, 2_000L, 2_000L, 2_500L, 30_000L),
            listOf(null, "5000", 500, 2_500.7, 60_000L).map(PlayCountry::timeoutOf))
        // A country is answered only when it was asked for and the trimmed code is two letters,
        // which are then uppercased; USA, with three letters, gives null.
        assertEquals("US", PlayCountry.countryOf(true, " us "))
        assertNull(PlayCountry.countryOf(true, "USA"))
        assertNull(PlayCountry.countryOf(true, null))
        assertNull(PlayCountry.countryOf(false, "US"))
    }

    @Test fun playSigning() {
        val pin = "4557FB7A35AC7D0FE7201A9AE30945C10BB4BA10BFE9C246A4F259D765DFB1BC"
        // The pinned digest does not match for the app package under test.
        assertFalse(PlaySigning.matches("com.welvilia.torrezo", listOf(pin)))
        // sha256Hex gives uppercase hex, and the expected value is the SHA-256 of abc.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
            PlaySigning.sha256Hex("abc".toByteArray()))
    }

    @Test fun pushOptions() {
        val args = mapOf("apiKey" to " k ", "senderId" to "1", "projectId" to "p", "apps" to mapOf("a.b" to "id"))
        val options = PushOptions("k", "id", "1", "p")
        // select trims apiKey and takes the app id from apps by package name. It answers null when
        // the package has no entry, when apps is missing, when a field is blank or when a field is
        // not a string.
        assertEquals(options, PushOptions.select(args, "a.b"))
        assertNull(PushOptions.select(args, "c.d"))
        assertNull(PushOptions.select(args - "apps", "a.b"))
        assertNull(PushOptions.select(args + ("projectId" to " "), "a.b"))
        assertNull(PushOptions.select(args + ("senderId" to 1), "a.b"))
        // toMap and fromMap round-trip, and a map missing apiKey yields null.
        assertEquals(options, PushOptions.fromMap(options.toMap()))
        assertNull(PushOptions.fromMap(options.toMap() - "apiKey"))
    }

    @Test fun savedPushOptions() {
        val store = mutableMapOf<String, String>()
        // Prefs is backed by a plain map, so the stored string pairs can be edited directly.
        val saved = SavedPushOptions(object : SavedPushOptions.Prefs {
            override fun all() = store.toMap()
            override fun replace(values: Map<String, String>) { store.clear(); store += values }
            override fun clear() = store.clear()
        })
        val options = PushOptions("k", "id", "1", "p")
        saved.save(options)
        val started = mutableListOf<PushOptions>()
        saved.restore { started += it }
        assertEquals(listOf(options), started)
        // Removing appId makes the saved set incomplete, so restore starts nothing. After a new
        // save, forget clears it too, so the list stays at one entry.
        store.remove("appId")
        saved.restore { started += it }
        saved.save(options)
        saved.forget()
        saved.restore { started += it }
        assertEquals(1, started.size)
    }

    @Test fun pushPayload() {
        // DATA_KEYS destructures into the id, category and action keys; only keys like these are
        // copied into data, so other is dropped.
        val (id, category, action) = PushPayload.DATA_KEYS
        val data = mapOf(id to "x", category to "promo", "other" to "y")
        assertEquals(mapOf("type" to "message", "data" to mapOf(id to "x", category to "promo"), "title" to "T", "body" to null),
            PushPayload.message(data, "T", null))
        // Null values are dropped from opened data.
        assertEquals(mapOf(id to "x"), PushPayload.opened(mapOf(id to "x", category to null))["data"])
        assertEquals("received", PushPayload.received(data)["type"])
        assertEquals(mapOf("type" to "token", "token" to "t"), PushPayload.token("t"))
        @Suppress("UNCHECKED_CAST")
        assertTrue(PushPayload.isRefresh(PushPayload.refresh()["data"] as Map<String, String>))
        // isRefresh parses the action value as JSON and checks its type, allowing spaces and extra
        // fields; the same JSON under category does not count.
        assertTrue(PushPayload.isRefresh(mapOf(action to "{\"type\" : \"refresh_subscription\", \"x\": 1}")))
        assertFalse(PushPayload.isRefresh(mapOf(action to "{\"type\":\"open\"}")))
        assertFalse(PushPayload.isRefresh(mapOf(category to "{\"type\":\"refresh_subscription\"}")))
    }

    @Test fun pushReceived() {
        // append answers null for a missing or malformed id, and decode skips lines it cannot
        // read.
        assertNull(PushReceived.append(null, null, "promo"))
        assertNull(PushReceived.append(null, "not an id", "promo"))
        assertEquals(emptyList<Any>(), PushReceived.decode("not an id\nnor this promo"))
    }

    @Test fun reviewChannel() {
        var installer = "none"
        var flows = 0
        var flowResult = true
        // ReviewChannel gets the installer, a flow starter that calls back with success or
        // failure, and an open-store action answering false.
        val channel = ReviewChannel({ installer }, { done -> flows++; done(flowResult) }, { false })
        fun ask(method: String) = DartSide.Reply().also { channel.onMethodCall(MethodCall(method, null), it) }
        // A request off Play fails without starting a flow; on Play, the answer follows the flow's
        // result, so two requests start two flows.
        assertEquals(mapOf("result" to "failed"), ask("request").value)
        assertEquals(0, flows)
        installer = "play"
        assertEquals(mapOf("result" to "finished"), ask("request").value)
        flowResult = false
        assertEquals(mapOf("result" to "failed"), ask("request").value)
        assertEquals(2, flows)
        assertEquals(false, ask("openStore").value)
        assertEquals("play", ask("installer").value)
        // An unknown method replies not implemented.
        assertTrue(ask("rate").notImplemented)
    }

    @Test fun appMetricaDeviceId() {
        // The lookup lambda throws if called, so the null answer shows it is not invoked for this
        // package.
        assertNull(AppMetricaDeviceId.of("com.welvilia.torrezo") { error("not asked") })
    }

    @Test fun memoryClass() {
        val gib = 1L shl 30
        // Up to 3 GiB is small, above that medium, and above 4 GiB large; a total of 0 reads
        // large; the low-RAM flag gives small even at 8 GiB.
        assertEquals(listOf("small", "medium", "large", "large", "small"),
            listOf(3 * gib to false, 3 * gib + 1 to false, 4 * gib + 1 to false, 0L to false, 8 * gib to true)
                .map { (total, low) -> MemoryClass.answer(total, low)["class"] })
    }
}
