package com.torrezo.lama_core

import java.security.MessageDigest
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accumulates one VPN session summary from phase, traffic and probe
 * signals. Time arrives through the injected clocks, transitions through
 * [onPhase], and peak RSS through [peakRssKb], which defaults to unknown.
 * Every mutation is `@Synchronized`.
 */
class SessionSummaryBook(
    private val clock: () -> Long,
    private val wallClock: () -> Long,
    /** Peak RSS in KiB, or null when unknown. */
    private val peakRssKb: () -> Long? = { null },
) {
    private var session: Long? = null
    private var startedAt = 0L
    private var startedAtWall = 0L
    private var phase: String? = null
    private var phaseSince = 0L
    private var connectedMs = 0L
    private var waitingNetworkMs = 0L
    private var reconnects = 0
    private var reachedConnecting = false

    /** Per outbound: downlink bytes seen during the session. */
    private val downlink = HashMap<String, Long>()

    /** Per outbound: probe results, newest last (bounded in [onObservations]). */
    private val probes = HashMap<String, ArrayDeque<Probe>>()

    /** Per outbound: the last [onObservations] tryAt already folded in. */
    private val lastTry = HashMap<String, Long>()

    /**
     * A phase transition: [name] is an engine phase wire name, [session] the
     * event's session id. Session boundaries: the first phase of a new id
     * finalizes the previous one. A transition into `disconnected` /
     * `terminalError` closes the current session — with [outcome] when the
     * caller knows the cause, otherwise the phase name itself. A session
     * that never reached `connecting` produces no summary at close.
     */
    @Synchronized
    fun onPhase(
        name: String,
        session: Long,
        outcome: String? = null,
    ): JSONObject? {
        val now = clock()
        var finalized: JSONObject? = null
        // A new session id closes the previous session as "replaced". Its summary is returned, or
        // null if it never reached connecting.
        if (this.session != null && this.session != session) {
            finalized = close(now, OUTCOME_REPLACED)
        }
        if (this.session == null) {
            // An end event with no open session opens nothing.
            if (name in ENDS) return finalized // teardown events of a session we never saw start
            begin(session, now)
        }
        // Elapsed time is booked to the outgoing phase before phase changes.
        account(now)
        // Only entering retrying counts. Repeated retrying events within one stretch add no
        // reconnect.
        if (name == RETRYING && phase != RETRYING) reconnects += 1
        if (name in CONNECTING_OR_LATER) reachedConnecting = true
        phase = name
        phaseSince = now
        // The outcome defaults to the phase name. Accounting inside close adds zero here because
        // phaseSince was just set to now.
        if (name in ENDS) finalized = close(now, outcome ?: name)
        return finalized
    }

    /** Adds [downBytes] of downlink traffic to [tag] while a session is open. */
    @Synchronized
    fun onTraffic(
        tag: String,
        downBytes: Long,
    ) {
        // Zero and negative amounts are ignored.
        if (session == null || downBytes <= 0) return // no accounting window open — nothing to attribute
        downlink[tag] = (downlink[tag] ?: 0) + downBytes
    }

    /**
     * Folds in a JSON array of probe results; each result is taken only if
     * its tryAt is newer than the last one seen for its tag.
     */
    @Synchronized
    fun onObservations(json: String) {
        if (session == null) return
        val array = try {
            JSONArray(json)
        } catch (e: Exception) {
            return
        }
        for (i in 0 until array.length()) {
            val result = array.optJSONObject(i) ?: continue
            val tag = result.optString("tag")
            val tryAt = result.optLong("tryAt", 0L)
            // tryAt must strictly increase per tag, so replayed or repeated results are dropped. A
            // missing tryAt reads as 0 and is skipped.
            if (tag.isEmpty() || tryAt <= 0 || tryAt <= (lastTry[tag] ?: 0L)) continue
            lastTry[tag] = tryAt
            val history = probes.getOrPut(tag) { ArrayDeque() }
            // A missing alive reads false, and a missing delayMs reads 0.
            history.addLast(Probe(result.optBoolean("alive"), result.optLong("delayMs")))
            // Only the newest MAX_PROBES results are kept. The oldest is dropped first.
            if (history.size > MAX_PROBES) history.removeFirst()
        }
    }

    private fun begin(session: Long, now: Long) {
        this.session = session
        startedAt = now
        startedAtWall = wallClock()
        // phaseSince is not reset here. The first account call sees a null phase and books
        // nothing.
        phase = null
        connectedMs = 0L
        waitingNetworkMs = 0L
        reconnects = 0
        reachedConnecting = false
        downlink.clear()
        probes.clear()
        lastTry.clear()
    }

    private fun account(now: Long) {
        val dur = now - phaseSince
        when (phase) {
            CONNECTED -> connectedMs += dur
            WAITING_NETWORK -> waitingNetworkMs += dur
            else -> {}
        }
    }

    private fun close(
        now: Long,
        outcome: String,
    ): JSONObject? {
        account(now)
        val id = session
        // The session is cleared before the early return, so a failed setup still ends the
        // session.
        session = null
        phase = null
        if (!reachedConnecting) return null // a failed setup, not a finished session — nothing to report
        val out = JSONObject()
            .put("v", VERSION)
            .put("session", id)
            .put("startedAtMs", startedAtWall)
            .put("durationMs", now - startedAt)
            .put("connectedMs", connectedMs)
            .put("waitingNetworkMs", waitingNetworkMs)
            .put("reconnects", reconnects)
            .put("outcome", outcome)
        // The share is computed over traffic on all tags, not just the top one.
        val total = downlink.values.sum()
        val top = downlink.entries.maxByOrNull { it.value }
        // The outbound that carried the most downlink, if any traffic was seen.
        val busiest = top?.takeIf { total > 0 }
        out.put("trafficServer", busiest?.key ?: JSONObject.NULL)
        // Integer division truncates: 750 of 1000 bytes gives 75, and 2 of 3 gives 66.
        out.put(
            "trafficSharePct",
            if (busiest != null) (busiest.value * 100 / total).toInt() else JSONObject.NULL,
        )
        val pings = JSONArray()
        // Most-probed servers first, ties ordered by tag.
        probes.entries
            .sortedWith(compareByDescending<Map.Entry<String, ArrayDeque<Probe>>> { it.value.size }.thenBy { it.key })
            .take(MAX_SERVERS)
            .forEach { (tag, history) ->
                val alive = history.filter { it.alive }.map { it.delayMs }.sorted()
                pings.put(
                    JSONObject()
                        .put("tag", tag)
                        .put("medianMs", if (alive.isEmpty()) JSONObject.NULL else alive[(alive.size - 1) / 2])
                        .put("alive", alive.size)
                        .put("total", history.size),
                )
            }
        out.put("pings", pings)
        val rss = peakRssKb()
        // When RSS is unknown the key is omitted, not written as null.
        if (rss != null) out.put("rssPeakKb", rss)
        return out
    }

    private class Probe(val alive: Boolean, val delayMs: Long)

    companion object {
        const val VERSION = 1

        /** Snapshot interval, in stats ticks. */
        const val SNAPSHOT_EVERY_TICKS = 10L

        /** Probe results kept per server per session. */
        const val MAX_PROBES = 64

        /** Servers listed in a summary's pings. */
        const val MAX_SERVERS = 16

        const val OUTCOME_REPLACED = "replaced"

        private const val CONNECTED = "connected"
        private const val WAITING_NETWORK = "waitingNetwork"
        private const val RETRYING = "retrying"
        private val CONNECTING_OR_LATER = setOf("connecting", "verifying", "connected", "retrying")
        private val ENDS = setOf("disconnected", "terminalError")
    }
}

/** Keeps [s] when [known] lists it, otherwise replaces it with its h:<hex8> form. */
private fun safeTag(known: Set<String>, s: String): String = if (s in known) s else tagHash(s)

/**
 * Copy [record] with "trafficServer" and every "pings[].tag" that [known] does not list
 * replaced by h:<hex8(sha256(tag))>.
 */
fun withKnownTags(record: JSONObject, known: Set<String>): JSONObject {
    // Parsing the text form gives a separate object, so rewriting tags never changes the caller's
    // record.
    val out = JSONObject(record.toString())
    // Only a String value is replaced; a missing, null or non-string trafficServer is kept as it
    // is.
    when (val ts = out.opt("trafficServer")) {
        is String -> out.put("trafficServer", safeTag(known, ts))
    }
    out.optJSONArray("pings")?.let { pings ->
        for (i in 0 until pings.length()) {
            // Entries that are not objects are skipped and kept unchanged.
            val ping = pings.optJSONObject(i) ?: continue
            when (val tag = ping.opt("tag")) {
                is String -> ping.put("tag", safeTag(known, tag))
            }
        }
    }
    return out
}

private fun tagHash(tag: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(tag.toByteArray(Charsets.UTF_8))
    // The first 4 digest bytes become 8 lowercase hex digits; bytes 0x9f,0x01,0x00,0xab give
    // "h:9f0100ab".
    return "h:" + digest.take(4).joinToString("") { "%02x".format(it) }
}

/** Convert a parsed JSON value (JSONObject/JSONArray/primitives) into plain Kotlin collections. */
fun channelValue(value: Any?): Any? = when (value) {
    is JSONObject -> buildMap { value.keys().forEach { k -> put(k, channelValue(value.opt(k))) } }
    is JSONArray -> (0 until value.length()).map { channelValue(value.opt(it)) }
    // JSONObject.NULL becomes Kotlin null.
    JSONObject.NULL -> null
    else -> value
}
