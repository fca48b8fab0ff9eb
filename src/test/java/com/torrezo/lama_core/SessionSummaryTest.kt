/*
 * Checks the pieces that build and store per-session summaries. SessionSummaryBook takes phase
 * changes, traffic counts and probe observations under a hand-moved clock. It returns one JSON
 * summary when a session ends or is replaced. withKnownTags hashes tags outside a known set, and
 * channelValue turns JSON into plain maps and lists. SessionSummaryQueue keeps summaries as files.
 * SessionSummaryWriter runs writes and jobs in order and carries on past failures, and after close
 * it runs them inline.
 */
package com.torrezo.lama_core

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** SessionSummaryBook accounting and sessions, tag hashing, channel values, and the summary queue/writer. */
class SessionSummaryTest {
    @get:Rule val tmp = TemporaryFolder()

    private var now = 0L
    /**
     * The first lambda is the clock for durations, the second the wall clock behind startedAtMs,
     * and the third the value reported as rssPeakKb.
     */
    private val book = SessionSummaryBook({ now }, { 1_700_000_000_000L + now }, { 4096L })

    /**
     * Moves the clock to ms and reports a phase, returning a summary only when that phase closes a
     * session.
     */
    private fun at(ms: Long, phase: String, session: Long = 1, outcome: String? = null): JSONObject? {
        now = ms
        return book.onPhase(phase, session, outcome)
    }

    @Test
    fun summaryBooksPhaseTimeReconnectsAndTraffic() {
        assertNull(at(0, "connecting"))
        assertNull(at(100, "connected"))
        book.onTraffic("a", 750)
        book.onTraffic("b", 250)
        book.onTraffic("b", -5)
        // Back-to-back retrying reports and the network wait form one reconnect, ended by the next
        // connected; with 1600 to 1700 that makes two.
        at(1100, "retrying")
        at(1200, "retrying")
        at(1300, "waitingNetwork")
        at(1500, "connected")
        at(1600, "retrying")
        at(1700, "connected")
        val s = at(2000, "disconnected", outcome = "user")!!
        assertEquals(1L, s.getLong("session"))
        assertEquals(1_700_000_000_000L, s.getLong("startedAtMs"))
        assertEquals(2000L, s.getLong("durationMs"))
        // Connected spans 100–1100, 1500–1600 and 1700–2000.
        assertEquals(1000L + 100 + 300, s.getLong("connectedMs"))
        // Only 1300–1500 waits for the network; retrying time counts in neither.
        assertEquals(200L, s.getLong("waitingNetworkMs"))
        assertEquals(2, s.getInt("reconnects"))
        assertEquals("user", s.getString("outcome"))
        assertEquals("a", s.getString("trafficServer"))
        // a leads with 750, 75% of the counted traffic.
        assertEquals(75, s.getInt("trafficSharePct"))
        assertEquals(4096L, s.getLong("rssPeakKb"))
        // Closed: traffic and ends open nothing.
        book.onTraffic("a", 1)
        assertNull(at(2100, "terminalError"))
    }

    @Test
    fun sessionBoundariesAndFailedSetups() {
        at(0, "preparing", session = 1)
        // A session that ends from preparing yields no summary.
        assertNull(at(10, "disconnected", session = 1))
        at(20, "connecting", session = 2)
        // A new session's start closes the open one as replaced, and the summary returned is the
        // old session's.
        val replaced = at(50, "preparing", session = 3)!!
        assertEquals(2L, replaced.getLong("session"))
        assertEquals("replaced", replaced.getString("outcome"))
        // With no traffic, both traffic fields are JSON null.
        assertTrue(replaced.isNull("trafficServer") && replaced.isNull("trafficSharePct"))
        at(60, "verifying", session = 3)
        val ended = at(90, "terminalError", session = 3)!!
        assertEquals("terminalError", ended.getString("outcome"))
        // Session 3 began at 50, so 90 - 50 = 40.
        assertEquals(40L, ended.getLong("durationMs"))
        // Built without the third lambda, so the summary has no rssPeakKb key at all.
        val noRss = SessionSummaryBook({ 0L }, { 0L })
        noRss.onPhase("connecting", 9)
        assertFalse(noRss.onPhase("disconnected", 9)!!.has("rssPeakKb"))
    }

    @Test
    fun pingsKeepNewerProbesAndLowerMedian() {
        at(0, "connecting")
        fun probe(tag: String, tryAt: Long, alive: Boolean, delay: Long) =
            JSONObject().put("tag", tag).put("tryAt", tryAt).put("alive", alive).put("delayMs", delay)
        // Per tag, a probe whose tryAt is not newer than one already kept is ignored, so of the
        // two x probes at tryAt 2 only delay 10 counts; the empty tag and the tryAt 0 probe leave
        // no entry.
        book.onObservations(JSONArray(listOf(
            probe("x", 1, true, 30), probe("x", 2, true, 10), probe("x", 2, true, 999), probe("x", 3, true, 20),
            probe("x", 4, false, 0), probe("y", 5, true, 10), probe("y", 6, true, 40), probe("", 7, true, 1),
            probe("z", 0, true, 1), probe("w", 8, false, 0),
        )).toString())
        // Same tryAt 6 as the y probe already kept, so delay 1 is dropped.
        book.onObservations(probe("y", 6, true, 1).toString())
        // Text that is not JSON is ignored.
        book.onObservations("not json")
        // Seventy probes for m, of which only the newest 64 (delays 7 to 70) are kept.
        book.onObservations(JSONArray((1..70L).map { probe("m", it, true, it) }).toString())
        val pings = at(10, "disconnected")!!.getJSONArray("pings")
        assertEquals(listOf("m", "x", "y", "w"), (0 until pings.length()).map { pings.getJSONObject(it).getString("tag") })
        val m = pings.getJSONObject(0)
        assertEquals(64, m.getInt("total"))
        // Lower median of an even count: the 32nd and 33rd of 7..70 are 38 and 39, giving 38.
        assertEquals(38L, m.getLong("medianMs"))
        val x = pings.getJSONObject(1)
        // x keeps delays 30, 10 and 20 plus one dead probe: median 20, three alive of four.
        assertEquals(listOf(20L, 3L, 4L), listOf(x.getLong("medianMs"), x.getLong("alive"), x.getLong("total")))
        // y keeps 10 and 40, and the lower median is 10.
        assertEquals(10L, pings.getJSONObject(2).getLong("medianMs"))
        // w has no live probe, so its median is null.
        assertTrue(pings.getJSONObject(3).isNull("medianMs"))
    }

    @Test
    fun unknownTagsAreHashedAndValuesBecomePlain() {
        val record = JSONObject().put("trafficServer", "secret").put("pings", JSONArray()
            .put(JSONObject().put("tag", "known")).put(JSONObject().put("tag", "secret")).put(7))
        // Known tags pass through; others become h: plus the first 8 hex digits of their SHA-256,
        // and array items that are not objects stay as they are.
        val out = withKnownTags(record, setOf("known"))
        val hash = "h:" + sha256Hex("secret".toByteArray()).take(8)
        assertEquals(hash, out.getString("trafficServer"))
        assertEquals("known", out.getJSONArray("pings").getJSONObject(0).getString("tag"))
        assertEquals(hash, out.getJSONArray("pings").getJSONObject(1).getString("tag"))
        assertEquals(7, out.getJSONArray("pings").get(2))
        // The input record is unchanged, since withKnownTags returns a new object.
        assertEquals("secret", record.getString("trafficServer"))
        // A JSON null server stays null and is not hashed.
        assertTrue(withKnownTags(JSONObject().put("trafficServer", JSONObject.NULL), emptySet()).isNull("trafficServer"))

        val json = JSONObject("""{"a":null,"b":[1,{"c":"d"},null],"e":true}""")
        // JSONObject.NULL becomes null in both maps and lists.
        assertEquals(mapOf("a" to null, "b" to listOf(1, mapOf("c" to "d"), null), "e" to true), channelValue(json))
    }

    @Test
    fun queueKeepsNewestEightAndDropsCorruptEntries() {
        val dir = File(tmp.root, SessionSummaryQueue.DIR)
        val queue = SessionSummaryQueue(dir)
        // A fresh directory yields an empty list.
        assertTrue(queue.take().isEmpty())
        repeat(10) { queue.add(JSONObject().put("n", it)) }
        // Ten adds keep only the newest eight, and take empties the queue.
        assertEquals((2..9).toList(), queue.take().map { it.getInt("n") })
        assertTrue(queue.take().isEmpty())
        queue.add(JSONObject().put("n", 1))
        // A corrupt file that sorts before the real entry is skipped, and the check below shows it
        // deleted.
        File(dir, "0000000000000-000.json").writeText("{broken")
        assertEquals(listOf(1), queue.take().map { it.getInt("n") })
        assertTrue(dir.list()!!.isEmpty())
    }

    @Test
    fun writerRunsInOrderSurvivesFailuresAndRunsInlineAfterClose() {
        val queue = SessionSummaryQueue(tmp.root)
        val writer = SessionSummaryWriter(queue)
        val seen = ArrayList<Int>()
        writer.write(JSONObject().put("n", 0))
        // A throwing job does not stop the jobs or writes queued after it.
        writer.later { throw IllegalStateException() }
        writer.later { seen.add(1) }
        writer.write(JSONObject().put("n", 2))
        writer.close()
        assertTrue(writer.terminated())
        // After close, writes and jobs still run, now at once in the caller, so seen is complete
        // before the asserts.
        writer.write(JSONObject().put("n", 3))
        writer.later { seen.add(4) }
        writer.later { throw IllegalStateException() }
        assertEquals(listOf(1, 4), seen)
        // Writes land in the order they were made, including the one after close.
        assertEquals(listOf(0, 2, 3), queue.take().map { it.getInt("n") })
    }
}
