/*
 * Checks StatusBook, which builds the status maps the core reports and stamps when a session
 * started, and LamaCoreEvents, which passes each status first to a single observer callback and
 * then to registered listeners. The first test drives the book with a mutable clock, so each
 * status call can be traced to the time it stamped. The second test writes observer and listener
 * calls into one list, so their order can be asserted.
 */
package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The status maps the core tells, their session start and the server tag. */
class StatusBookTest {
    @Test
    fun payloadConnectedStampAndServerTag() {
        var t = 100L
        // The clock lambda reads t on every call, so changing t between calls sets the stamp that
        // the next status gets.
        val book = StatusBook { t }
        assertEquals(
            mapOf(
                "state" to "connecting", "message" to "dialing", "kind" to null, "connectedAtMs" to null,
                "phase" to "dial", "desired" to true, "session" to 3L, "outcome" to null, "retryInMs" to null,
            ),
            book.status("connecting", "dialing", null, SessionFacts(phase = "dial", desired = true, session = 3L)),
        )
        // No server tag is reported before a connected status has stamped a session start.
        assertNull(book.serverTag("de-1"))
        t = 200
        assertEquals(200L, book.status("connected", null, null)["connectedAtMs"])
        t = 300
        // A second connected status at t=300 keeps the stamp of 200, because the start is taken
        // once per session and not on every report.
        assertEquals(200L, book.status("connected", null, null)["connectedAtMs"])
        // Unlisted states keep the session start; disconnected clears it.
        assertEquals(200L, book.status("waitingNetwork", null, null)["connectedAtMs"])
        // serverTag answers null unless the latest status was connected, even though the session
        // start of 200 is still kept.
        assertNull(book.serverTag("de-1"))
        book.status("connected", null, null)
        val tagged = book.serverTag("de-1")!!
        assertEquals(listOf("de-1", 200L), listOf(tagged["serverTag"], tagged["connectedAtMs"]))
        // The tagged map becomes the book's last answer.
        assertEquals(tagged, book.last)
        assertNull(book.status("disconnected", null, null)["connectedAtMs"])
        t = 400
        assertEquals(400L, book.status("connected", null, null)["connectedAtMs"])
        // forget drops the last map and the session start, so the next connected status stamps
        // afresh at 500.
        book.forget()
        assertNull(book.last)
        assertNull(book.serverTag("x"))
        t = 500
        assertEquals(500L, book.status("connected", null, null)["connectedAtMs"])
    }

    @Test
    fun eventsTellObserverThenListeners() {
        val seen = mutableListOf<String>()
        val listener = object : LamaCoreEvents.Listener {
            override fun onStatus(status: Map<String, Any?>) {
                seen += "listener ${status["state"]} ${status["serverTag"]}"
            }
        }
        // LamaCoreEvents holds shared state, so it is reset before and after the test, and the
        // finally block removes the observer and listener even if an assertion throws.
        LamaCoreEvents.startOver()
        LamaCoreEvents.statusObserver = { state, phase -> seen += "observer $state $phase" }
        LamaCoreEvents.listen(listener)
        try {
            // A tag set before any connected status reaches no one, as the expected list starts
            // with the observer.
            LamaCoreEvents.updateServerTag("none yet")
            LamaCoreEvents.postStatus("connected", null, null, SessionFacts(phase = "up"))
            LamaCoreEvents.updateServerTag("de-1")
            // After unlisten only the observer hears disconnected, and its phase is null because
            // SessionFacts() carries none.
            LamaCoreEvents.unlisten(listener)
            LamaCoreEvents.postStatus("disconnected", null, null, SessionFacts())
        } finally {
            LamaCoreEvents.unlisten(listener)
            LamaCoreEvents.statusObserver = null
            LamaCoreEvents.startOver()
        }
        assertEquals(
            listOf("observer connected up", "listener connected null", "listener connected de-1", "observer disconnected null"),
            seen,
        )
    }
}
