/*
 * Checks SessionStore against a temporary folder and a fake key source. The resume plan comes from
 * a wanted mark, a saved config, unproven-stop marks, a deadline and the trigger. The config is
 * sealed under the key into config.sealed. A file that cannot be opened is deleted, and the key is
 * reset. A separate deadline file holds only a plain number.
 */
package com.torrezo.lama_core

import java.io.File
import java.security.KeyStoreException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** SessionStore: resume plans, sealed config with key repair, deadline file. */
class SessionStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Throws KeyStoreException on the next failures calls to key(), and reset() counts itself and
     * makes a new AES-256 key.
     */
    private class Keys(var failures: Int = 0) : SessionKeys {
        var resets = 0
        private var key: SecretKey = fresh()
        private fun fresh() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        override fun key(): SecretKey {
            if (failures > 0) { failures--; throw KeyStoreException("dead") }
            return key
        }
        override fun reset() { resets++; key = fresh() }
    }

    private val restart = StartRequest.Trigger.SYSTEM_RESTART
    private val alwaysOn = StartRequest.Trigger.ALWAYS_ON

    @Test
    fun resumePlanNeedsWantedConfigAndNoUnprovenStop() {
        val store = SessionStore(tmp.root, Keys())
        // Nothing saved: a system restart does nothing, while always-on asks for the app.
        assertEquals(ResumePlan.NOTHING, store.resumePlan(restart))
        assertEquals(ResumePlan.ASK_FOR_APP, store.resumePlan(alwaysOn))
        store.markWanted()
        // Wanted but with no config, it still asks for the app.
        assertEquals(ResumePlan.ASK_FOR_APP, store.resumePlan(restart))
        assertTrue(store.saveConfig("{}"))
        assertEquals(ResumePlan.RESUME, store.resumePlan(restart))
        store.markUnprovenStop()
        store.markUnprovenStop()
        // Two unproven stops in a row block the resume.
        assertEquals(ResumePlan.ASK_FOR_APP, store.resumePlan(restart))
        store.saveDeadline(5L)
        // Saving a deadline lifts that block again.
        assertEquals(ResumePlan.RESUME, store.resumePlan(restart))
        store.markUnprovenStop()
        store.markWanted()
        // One unproven stop followed by markWanted still resumes.
        assertEquals(ResumePlan.RESUME, store.resumePlan(restart))
        store.clearWanted()
        assertEquals(ResumePlan.NOTHING, store.resumePlan(restart))
        // Not wanted: a restart does nothing, but always-on resumes from the saved config.
        assertEquals(ResumePlan.RESUME, store.resumePlan(alwaysOn))
        // forget drops the config and the deadline, so always-on falls back to asking.
        store.forget()
        assertEquals(ResumePlan.ASK_FOR_APP, store.resumePlan(alwaysOn))
        assertNull(store.loadConfig())
        assertNull(store.loadDeadline())
    }

    @Test
    fun configIsSealedAndAnUnopenableOneIsDropped() {
        val keys = Keys()
        val store = SessionStore(tmp.root, keys)
        val config = """{"outbounds":["é"]}"""
        assertTrue(store.saveConfig(config))
        val sealed = File(tmp.root, "config.sealed")
        // The sealed bytes hold no plain text, and the first byte is 1, the form loadConfig
        // accepts below.
        assertFalse(String(sealed.readBytes(), Charsets.ISO_8859_1).contains("outbounds"))
        assertEquals(1, sealed.readBytes()[0].toInt())
        assertEquals(config, store.loadConfig())

        // After a key reset the file cannot be opened, so load returns null, deletes it and resets
        // the key again, which makes two resets.
        keys.reset()
        assertNull(store.loadConfig())
        assertFalse(sealed.exists())
        assertEquals(2, keys.resets)

        // A first byte other than 1 is also dropped.
        sealed.writeBytes(byteArrayOf(2, 12, 0, 0))
        assertNull(store.loadConfig())
        assertFalse(sealed.exists())
        // This returns null too, but without another key reset.
        sealed.writeBytes(byteArrayOf(1, -12, 0, 0))
        assertNull(store.loadConfig())
        assertEquals(2, keys.resets)
    }

    @Test
    fun sealingRepairsADeadKeyOnce() {
        // key() fails once, so saveConfig resets and retries and succeeds after one reset.
        val once = Keys(failures = 1)
        val store = SessionStore(tmp.root, once)
        assertTrue(store.saveConfig("a"))
        assertEquals(1, once.resets)
        assertEquals("a", store.loadConfig())

        val dead = Keys()
        val other = SessionStore(tmp.newFolder(), dead)
        other.markWanted()
        assertTrue(other.saveConfig("old"))
        // Two failures outlast the single repair: the save fails, the old config is gone as well,
        // and the plan drops to asking for the app.
        dead.failures = 2
        assertFalse(other.saveConfig("new"))
        assertEquals(ResumePlan.ASK_FOR_APP, other.resumePlan(restart))
        assertNull(other.loadConfig())
    }

    @Test
    fun deadlineSurvivesOnlyAsAPlainNumber() {
        val store = SessionStore(tmp.root, Keys())
        store.saveDeadline(1_700_000_000_123L)
        // A full millisecond value round-trips.
        assertEquals(1_700_000_000_123L, store.loadDeadline())
        store.saveDeadline(null)
        assertNull(store.loadDeadline())
        // Text that is not a number reads as null.
        File(tmp.root, "deadline").writeText("soon")
        assertNull(store.loadDeadline())
    }
}
