/*
 * Covers two pieces of start bookkeeping. ServiceStartBook hands out a JSON entry for each service
 * start. It closes the entry when its session connects or fails, or when a newer start supersedes
 * it, and returns the entry at that moment. ServiceStartLog keeps entries as files in a directory
 * and holds only the newest sixteen closed ones. It closes starts that other processes left open
 * and deletes entries by id.
 */
package com.torrezo.lama_core

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** ServiceStartBook entries and their closing; ServiceStartLog pruning, killed starts and removal. */
class ServiceStartTest {
    @get:Rule val tmp = TemporaryFolder()

    private val restart = StartRequest.Trigger.SYSTEM_RESTART
    private val alwaysOn = StartRequest.Trigger.ALWAYS_ON

    @Test
    fun resumingStartStaysOpenUntilItsSessionConnectsOrEnds() {
        var now = 1000L
        var ids = 0
        // The first lambda drives tookMs and the second stamps atMs; p1 is the process tag, and
        // ids come out as id0, id1 and so on.
        val book = ServiceStartBook({ now }, { 50_000L }, "p1") { "id${ids++}" }
        // With no start open, a phase report closes nothing.
        assertNull(book.onPhase("connected", 7))
        // A resume start with a session yields just its open entry.
        val open = book.began(alwaysOn, null, ResumePlan.RESUME, 7).single()
        assertEquals("id0", open.getString("id"))
        assertEquals(listOf("p1", "always_on", "resume", 50_000L, true, false, 7L), listOf(open.get("proc"),
            open.get("trigger"), open.get("plan"), open.getLong("atMs"), open.get("fgOk"), open.get("closed"), open.getLong("session")))
        // This change does not reach the book's copy, as has("mutated") shows below.
        open.put("mutated", true)
        // connecting is not an end, so the entry stays open.
        assertNull(book.onPhase("connecting", 7))
        now = 3500
        val done = book.onPhase("connected", 7)!!
        // tookMs is 3500 - 1000 = 2500.
        assertEquals(listOf(true, "connected", 2500L, false), listOf(done.get("closed"), done.get("reached"), done.getLong("tookMs"), done.has("mutated")))
        // Already closed, so a later disconnect returns nothing.
        assertNull(book.onPhase("disconnected", 7))

        book.began(restart, null, ResumePlan.RESUME, 8)
        // A disconnect before connecting closes the start as failed.
        assertEquals("failed", book.onPhase("disconnected", 8)!!.getString("reached"))
        book.began(restart, null, ResumePlan.RESUME, 8)
        // A connect for another session (9 against 8) also closes the open start as failed.
        assertEquals("failed", book.onPhase("connected", 9)!!.getString("reached"))

        book.began(restart, null, ResumePlan.RESUME, 10)
        now = 4000
        // Returns two entries: session 10's start, closed as failed after 4000 - 3500 = 500 ms,
        // and the new start, which is closed already with fgOk false and plan ask_for_app.
        val (superseded, refused) = book.began(restart, "timeout", ResumePlan.ASK_FOR_APP, 11)
        assertEquals(listOf(10L, "failed", 500L), listOf(superseded.getLong("session"), superseded.get("reached"), superseded.getLong("tookMs")))
        assertEquals(listOf(false, "timeout", "ask_for_app", true, false), listOf(refused.get("fgOk"),
            refused.get("fgError"), refused.get("plan"), refused.get("closed"), refused.has("session")))
        assertEquals("system_restart", refused.get("trigger"))
        // Nothing is left open for session 11.
        assertNull(book.onPhase("connected", 11))
        // A resume start without a session is closed at once.
        assertEquals(true, book.began(restart, null, ResumePlan.RESUME, null).single().get("closed"))
    }

    @Test
    fun logPrunesClosesKilledStartsAndRemoves() {
        val dir = File(tmp.root, ServiceStartLog.DIR)
        val log = ServiceStartLog(dir)
        // Ids default to atMs as 16 hex digits, the form the file names use.
        fun start(at: Long, proc: String, plan: String, closed: Boolean, id: String = "%016x".format(at)) =
            JSONObject().put("id", id).put("atMs", at).put("proc", proc).put("plan", plan).put("closed", closed)
        // An id that is not hex is not stored, and leaves no file or temp file behind.
        log.write(start(1, "x", "resume", true, id = "not-hex"))
        assertFalse(dir.list()!!.any { it.endsWith(".json") || it.endsWith(".tmp") })
        for (at in 1L..18) log.write(start(at, "old", "nothing", true))
        assertEquals((3L..18).toList(), log.closed().map { it.getLong("atMs") })
        // File names are atMs padded to 13 digits, a dash, and the 16-digit id.
        assertEquals("0000000000003-0000000000000003.json", dir.list()!!.sorted().first())

        log.remove((3L..18).map { "%016x".format(it) })
        log.write(start(20, "old", "resume", false))
        log.write(start(21, "old", "ask_for_app", false))
        log.write(start(22, ServiceStartLog.PROCESS, "resume", false))
        // An unreadable entry placed among the real ones.
        File(dir, "0000000000023-00000000000000ff.json").writeText("{")
        // Still-open starts from other processes get closed, while this process's start at 22
        // stays open; the count below shows the unreadable file gone.
        log.closeKilled(ServiceStartLog.PROCESS)
        val closed = log.closed()
        assertEquals(listOf(20L, 21L), closed.map { it.getLong("atMs") })
        assertEquals("killed", closed[0].getString("reached"))
        // The ask_for_app start is closed without a reached value; only the resume start is marked
        // killed.
        assertFalse(closed[1].has("reached"))
        assertEquals(3, dir.list()!!.size)
        // An empty list removes nothing.
        log.remove(emptyList())
        log.remove(listOf("%016x".format(20)))
        assertEquals(listOf(21L), log.closed().map { it.getLong("atMs") })
        // PROCESS has the same 16-hex-digit form as entry ids.
        assertTrue(Regex("[0-9a-f]{16}").matches(ServiceStartLog.PROCESS))
    }
}
