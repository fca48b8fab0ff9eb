/*
 * Unit-checks the geo update pieces without a network: GeoRequest validation, the GeoListFormat
 * parser, GeoManifest JSON, sidecar parsing, and GeoRefresher over a GeoStore in a temporary
 * folder. Setup wires the refresher to an in-memory GeoTransport. Maps hold the served bodies, the
 * Last-Modified stamps and the sidecar results, next to a settable clock and a log list. Each test
 * steers outcomes by editing those maps and the clock between refresh calls, then asserts the
 * outcome, the last log line and which set directory stays current.
 */
package com.torrezo.lama_core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Rules of geo requests, GeoList files, manifests, sidecars, and of GeoRefresher over GeoStore. */
class GeoRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Host allow-list. The capitalised GEO host below is still accepted, so hosts match without
     * regard to case.
     */
    private val trusted = listOf("geo.example.org", "mirror.example.org")
    private val a = "https://geo.example.org/db/"
    private val b = "https://mirror.example.org/db/"

    @Test
    fun requestRefusesMalformedAndUntrustedBases() {
        // Bases keep the caller's order and spelling: origin joins them with newlines, so the
        // capitalised host stays as written.
        val ok = GeoRequest.of("full", listOf(b, "https://GEO.example.org/db/"), 7, trusted)!!
        assertEquals("https://GEO.example.org/db/\n$b", ok.origin)
        val caller = mutableListOf(a)
        // Adding to caller after of() must leave the request unchanged, so the bases are copied.
        val copy = GeoRequest.of("lite", caller, 0, trusted)!!
        caller.add(b)
        assertEquals(listOf(a), copy.bases)
        // 365 days is accepted; 366 is refused below.
        assertNotNull(GeoRequest.of("full", listOf(a), 365, trusted))
        fun why(mode: String = "full", bases: List<String> = listOf(a), days: Int = 7) =
            GeoRequest.refusal(mode, bases, days, trusted)
        assertEquals("malformed", why(mode = "huge"))
        assertEquals("malformed", why(bases = emptyList()))
        assertEquals("malformed", why(bases = List(5) { a }))
        assertEquals("malformed", why(days = -1))
        assertEquals("malformed", why(days = 366))
        // A base must be https and end in a slash. It must carry no query, fragment, user info,
        // space or non-ASCII path, and its host must not be empty.
        for (bad in listOf(
            "http://geo.example.org/db/", "https://geo.example.org/db", "https://geo.example.org/db/?x=1",
            "https://geo.example.org/db/#f", "https://u@geo.example.org/db/", "https://geo.example.org/d b/",
            "https:///db/", "https://geo.example.org/\u00e9/",
        )) assertEquals(bad, "malformed", why(bases = listOf(bad)))
        // One untrusted base refuses the whole request, even when the other base is trusted.
        assertEquals("untrusted-host", why(bases = listOf(a, "https://evil.example.net/db/")))
    }

    @Test
    fun listFormatAcceptsOnlyWellFormedEntries() {
        val file = tmp.newFile()
        // Writes the given chunks as one file and parses it. A null result means the whole file is
        // refused.
        fun codes(vararg bytes: ByteArray, max: Int = GeoListFormat.MAX_ENTRIES): Set<String>? {
            file.writeBytes(bytes.fold(ByteArray(0)) { acc, x -> acc + x })
            return GeoListFormat.codes(file, max)
        }
        // A padded entry still parses, and the repeated RU counts once in the set.
        assertEquals(setOf("RU", "PRIVATE"), codes(geoEntry("RU", pad = 300), geoEntry("PRIVATE"), geoEntry("RU")))
        // More distinct codes than max refuses the file rather than truncating it.
        assertNull(codes(geoEntry("RU"), geoEntry("PRIVATE"), max = 1))
        assertNull(codes(ByteArray(0)))
        // Each case below alters one part of a minimal one-entry file: an outer tag and length, an
        // inner tag and length, then the code bytes.
        assertNull(codes(byteArrayOf(18, 4, 10, 2, 82, 85)))               // wrong entry tag
        assertNull(codes(byteArrayOf(10, 9, 10, 2, 82, 85)))               // entry longer than file
        assertNull(codes(byteArrayOf(10, 4, 10, 3, 82, 85, 85)))           // code past its entry
        assertNull(codes(byteArrayOf(10, 2, 10, 0)))                       // empty code
        assertNull(codes(byteArrayOf(10, 4, 10, 2, 82, 32)))               // space in code
        // 0x80 has the varint continuation bit set with nothing after it, so the length never
        // ends.
        assertNull(codes(byteArrayOf(10, 0x80.toByte())))                  // truncated varint
    }

    @Test
    fun manifestRoundTripsAndRejectsMissingFields() {
        // Only geoip has a digest here, so sha for the site file returns null.
        val m = GeoManifest("full", "o", 42L, mapOf("geoip.dat" to "aa"), mapOf("geosite.dat" to "Mon"))
        assertEquals(m, GeoManifest.fromJson(m.toJson()))
        assertEquals("aa", m.sha(GeoFile.IP))
        assertNull(m.sha(GeoFile.SITE))
        // sha256 and lastModified may be absent and default to empty maps. mode is required, and
        // confirmedAt must be a number.
        val bare = GeoManifest.fromJson("""{"mode":"lite","origin":"o","confirmedAt":1}""")!!
        assertTrue(bare.sha256.isEmpty() && bare.lastModified.isEmpty())
        assertNull(GeoManifest.fromJson("""{"origin":"o","confirmedAt":1}"""))
        assertNull(GeoManifest.fromJson("""{"mode":"lite","origin":"o","confirmedAt":"soon"}"""))
    }

    @Test
    fun sidecarTakesOnlyALeadingDigest() {
        val hex = "0123456789abcdef".repeat(4)
        // A sha256sum-style line is accepted: 64 leading hex digits, then whitespace and the name.
        assertEquals(hex, GeoRefresher.parseSidecar("$hex  geoip.dat\n"))
        // Uppercase hex comes back lowercase.
        assertEquals(hex, GeoRefresher.parseSidecar(hex.uppercase()))
        // A digest that runs straight into another character is refused, as are 63 digits and a
        // non-hex digit.
        assertNull(GeoRefresher.parseSidecar("${hex}x"))
        assertNull(GeoRefresher.parseSidecar(hex.drop(1)))
        assertNull(GeoRefresher.parseSidecar("g" + hex.drop(1)))
    }

    @Test
    fun refreshAppliesThenKeepsFreshThenReusesUnchangedFiles() {
        val t = Setup()
        t.publish(a, GeoFile.IP, geoList("RU", "PRIVATE"), "Mon")
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU"), null)
        // Mirror b is listed first but has no geoip sidecar, so the refresh must fall through to a
        // and log b's no-hash error.
        t.sums["${b}geoip.dat.sha256"] = GeoSum.Missing
        val req = GeoRequest.of("full", listOf(b, a), 7, trusted)!!
        // The second argument marks the path as metered (true later yields reason=metered). The
        // third is the label logged as path=.
        assertEquals(GeoOutcome.APPLIED, t.refresher.refresh(req, false, "wifi"))
        val first = t.store.current()!!
        assertEquals(t.served.getValue("${a}geoip.dat").toList(), first.file(GeoFile.IP).readBytes().toList())
        assertEquals(mapOf("geoip.dat" to "Mon"), first.manifest.lastModified)
        assertEquals(t.now, first.manifest.confirmedAt)
        assertTrue(t.logs.any { it.startsWith("update geo try mirror.example.org path=wifi → err no-hash") })
        // The revision is the first eight hex digits of each file's digest, in GeoFile order,
        // joined by dots.
        val rev = GeoFile.entries.joinToString(".") { first.manifest.sha(it)!!.take(8) }
        assertTrue(t.logs.contains("update geo result applied rev=$rev"))

        t.now += GeoRequest.DAY_MS - 1
        assertEquals(GeoOutcome.FRESH, t.refresher.refresh(req, false, "wifi"))
        // The set is now three days minus 1 ms old, logged as 71h with whole hours rounded down.
        // On a metered path and younger than the request's 7 days, the refresh is deferred.
        t.now += 2 * GeoRequest.DAY_MS
        assertEquals(GeoOutcome.DEFERRED, t.refresher.refresh(req, true, "cell"))
        assertEquals("update geo result kept old age=71h reason=metered", t.logs.last())
        t.downloads.clear()
        // The sidecars still match the installed digests, so UNCHANGED downloads nothing and only
        // moves confirmedAt to now.
        assertEquals(GeoOutcome.UNCHANGED, t.refresher.refresh(req, false, "wifi"))
        assertTrue(t.downloads.isEmpty())
        assertEquals(t.now, t.store.current()!!.manifest.confirmedAt)

        // Another origin is no longer "same trust": no FRESH, no deferral; only the changed file is fetched.
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU", "CN"), "Tue")
        val other = GeoRequest.of("lite", listOf(a), 7, trusted)!!
        // A new mode and base list make a new origin, so neither FRESH nor metered deferral
        // applies. The unchanged geoip digest is reused, so only geosite is downloaded.
        assertEquals(GeoOutcome.APPLIED, t.refresher.refresh(other, true, "cell"))
        assertEquals(listOf("${a}geosite.dat"), t.downloads)
        val second = t.store.current()!!
        assertEquals(mapOf("geoip.dat" to "Mon", "geosite.dat" to "Tue"), second.manifest.lastModified)
        assertEquals("lite", second.manifest.mode)
        // Installing the second set deletes the first set's directory.
        assertFalse(first.dir.exists())

        // A clock set back makes the age negative: refreshed, not FRESH.
        t.now -= 10_000
        // confirmedAt is now ahead of the clock; the negative age is not treated as fresh.
        assertEquals(GeoOutcome.UNCHANGED, t.refresher.refresh(other, false, "wifi"))
    }

    @Test
    fun refreshFailuresKeepTheAppliedPair() {
        val t = Setup()
        // Zero metered days means a metered path does not defer, so the call below fails instead.
        val req = GeoRequest.of("full", listOf(a), 0, trusted)!!
        t.sums["${a}geoip.dat.sha256"] = GeoSum.Missing
        assertEquals(GeoOutcome.FAILED, t.refresher.refresh(req, true, "p"))
        // Nothing has been applied yet, so the age logs as embedded.
        assertEquals("update geo result kept old age=embedded reason=no-hash", t.logs.last())

        t.publish(a, GeoFile.IP, geoList("RU", "PRIVATE"), null)
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU"), null)
        assertEquals(GeoOutcome.APPLIED, t.refresher.refresh(req, false, "p"))
        val applied = t.store.current()!!
        // Three days on, each failure below logs age=72h.
        t.now += 3 * GeoRequest.DAY_MS

        // Each failure must keep the applied set current and leave no other p- or .incoming-
        // directory under root.
        fun failsWith(reason: String) {
            assertEquals(GeoOutcome.FAILED, t.refresher.refresh(req, false, "p"))
            assertTrue(t.logs.joinToString("\n"), t.logs.any { it.contains("→ err $reason ") })
            assertEquals("update geo result kept old age=72h reason=failed", t.logs.last())
            assertEquals(applied.dir, t.store.current()!!.dir)
            assertEquals(listOf(applied.dir.name), t.root.list()!!.filter { it.startsWith("p-") || it.startsWith(".incoming-") })
        }
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU", "X"), null)
        // The sidecar now differs from the served body, which gives the hash error.
        t.sums["${a}geosite.dat.sha256"] = GeoSum.Published("0".repeat(64))
        failsWith("hash")
        t.publish(a, GeoFile.SITE, geoList("CN"), null)
        // A geosite without CATEGORY-RU fails the codes check.
        failsWith("codes")
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU", pad = 100), null)
        failsWith("size")
        // Bytes that do not frame as a GeoList fail the format check.
        t.publish(a, GeoFile.SITE, ByteArray(20_000) { 7 }, null)
        failsWith("format")
        // A sidecar fetch failure logs its own reason text.
        t.sums["${a}geosite.dat.sha256"] = GeoSum.Failed("timeout")
        failsWith("timeout")

        // A rejected set's sums are refused even when published again.
        t.publish(a, GeoFile.SITE, geoList("CATEGORY-RU", "Y"), null)
        assertEquals(GeoOutcome.APPLIED, t.refresher.refresh(req, false, "p"))
        val bad = t.store.current()!!
        // reject drops the current set and records its digest map, so current becomes null.
        assertTrue(t.store.reject(bad.dir))
        assertNull(t.store.current())
        // wasRejected matches the whole digest map, so the geoip digest alone is not flagged.
        assertFalse(t.store.wasRejected(mapOf("geoip.dat" to bad.manifest.sha(GeoFile.IP)!!)))
        assertTrue(t.store.wasRejected(bad.manifest.sha256))
        // Republishing the same bodies reproduces the rejected digests, so this refresh fails.
        assertEquals(GeoOutcome.FAILED, t.refresher.refresh(req, false, "p"))
        assertTrue(t.logs.any { it.contains("→ err rejected ") })
        // reject returns false for a directory outside root and for the pointer file.
        assertFalse(t.store.reject(File(tmp.newFolder(), "p-x").apply { mkdirs() }))
        assertFalse(t.store.reject(File(t.root, "current")))
    }

    @Test
    fun storeKeepsPinnedSetAndClearsLeftovers() {
        val t = Setup()
        fun install(tag: String): GeoPair {
            // staging gives a fresh directory to fill; install turns it into a set with the given
            // manifest.
            val s = t.store.staging()
            GeoFile.entries.forEach { File(s, it.fileName).writeText(tag) }
            return t.store.install(s, GeoManifest("full", tag, 1, emptyMap(), emptyMap()))
        }
        val one = install("1")
        // Set one is pinned, so it survives the later installs, while set two is deleted when
        // three replaces it.
        t.store.markInUse(one)
        val two = install("2")
        val three = install("3")
        assertTrue(one.dir.exists() && !two.dir.exists())
        // current reads this pointer file: a set directory name followed by a newline.
        File(t.root, "current").writeText(three.dir.name + "\n")
        assertEquals("3", t.store.current()!!.manifest.origin)
        // Moving the pin to three at session start deletes the previously pinned set one.
        t.store.startSession(three)
        assertFalse(one.dir.exists())
        val left = t.store.staging()
        // clearLeftovers deletes staging directories that were never installed.
        t.store.clearLeftovers()
        assertFalse(left.exists())
        // An emptied file makes the set fail its checks, so current returns null.
        File(three.dir, "geoip.dat").writeText("")
        assertNull(t.store.current())
    }

    private inner class Setup {
        val root: File = tmp.newFolder()
        val store = GeoStore(root)
        var now = 1_000_000_000_000L
        val logs = ArrayList<String>()
        val sums = HashMap<String, GeoSum>()
        val served = HashMap<String, ByteArray>()
        val stamps = HashMap<String, String?>()
        val downloads = ArrayList<String>()
        /**
         * A sidecar URL absent from sums answers Failed("404"). Every download is recorded before
         * its body is looked up, including ones that fail.
         */
        val refresher = GeoRefresher(store, object : GeoTransport {
            override fun sidecar(url: String) = sums[url] ?: GeoSum.Failed("404")
            override fun download(url: String, maxBytes: Long, to: File): GeoFetch {
                downloads.add(url)
                val body = served[url] ?: return GeoFetch.Failed("404")
                to.writeBytes(body)
                return GeoFetch.Downloaded(stamps[url])
            }
        }, now = { now }, ticks = { 0L }, log = { logs.add(it) })

        fun publish(base: String, file: GeoFile, body: ByteArray, lastModified: String?) {
            served["$base${file.fileName}"] = body
            stamps["$base${file.fileName}"] = lastModified
            val tmp = tmp.newFile().apply { writeBytes(body) }
            // The published digest is computed from the exact bytes served, so the file verifies
            // until the test overwrites its entry in sums.
            sums["$base${file.fileName}.sha256"] = GeoSum.Published(GeoRefresher.sha256(tmp))
        }
    }
}
