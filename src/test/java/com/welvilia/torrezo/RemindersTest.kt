/*
 * Drives expiry reminders through the torrezo/expiry_reminders channel, checking the alarms it
 * schedules, the notification a fired alarm shows and how a tap on it reaches Dart. It then does
 * the same for the quick settings tile and its toggle intent, and checks the renderer flag chosen
 * at launch. Launch intents are consumed once: a fresh launch with the intent reports it a single
 * time, and a launch from history reports nothing.
 */
package com.welvilia.torrezo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Expiry reminders, the quick tile, the renderer choice and the launch intents. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest : Launches() {
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
    private fun row(id: Int, at: Long) = mapOf("id" to id, "at" to at, "title" to "T$id", "body" to "B$id")

    @Test fun remindersChannel() {
        val l = launch()
        // A replace without term is rejected with bad_args.
        val bad = l.dart.call("torrezo/expiry_reminders", "replace", mapOf("reminders" to listOf<Any>()))
        assertEquals("bad_args", bad.error?.code)
        // The third row lacks body and gets no alarm, so only two are scheduled.
        l.ask("expiry_reminders", "replace", mapOf("term" to 9_000, "reminders" to listOf(
            row(1, 5_000L), row(2, 6_000L), mapOf("id" to 3, "at" to 7_000L, "title" to "T"))))
        assertEquals(listOf(5_000L, 6_000L), alarms.map { it.triggerAtTime }.sorted())
        // replace swaps the whole set, so alarms missing from the new list are cancelled.
        l.ask("expiry_reminders", "replace", mapOf("term" to 9_000, "reminders" to listOf(row(2, 6_000L))))
        assertEquals(1, alarms.size)
        l.ask("expiry_reminders", "cancelAll")
        assertEquals(0, alarms.size)
        assertEquals(true, l.ask("expiry_reminders", "allowed"))
        assertEquals(false, l.ask("expiry_reminders", "consumeLaunchOpen"))
        assertNull(l.ask("expiry_reminders", "takeTapped"))
        assertEquals(emptyList<Any>(), l.ask("expiry_reminders", "takeShown"))
        assertEquals(true, l.ask("expiry_reminders", "requestPermission"))

        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, l.ask("expiry_reminders", "allowed"))
        // With notifications disabled, requestPermission asks for POST_NOTIFICATIONS and leaves
        // the reply pending. The result for that request code, with grant result 0 (granted), then
        // completes it with true.
        val asked = l.dart.call("torrezo/expiry_reminders", "requestPermission")
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(l.activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(asked.done)
        l.activity.onRequestPermissionsResult(7301, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals(true, asked.value)
    }

    @Test fun firedReminderAndTap() {
        val l = launch()
        l.ask("expiry_reminders", "replace", mapOf("term" to 9_000L, "reminders" to listOf(row(4, 5_000L), row(5, 6_000L))))
        // The saved PendingIntents are kept by reminder id, so they can be delivered by hand after
        // the set changes.
        val fired = alarms.associate { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) to shadowOf(it.operation).savedIntent }
        l.ask("expiry_reminders", "replace", mapOf("term" to 9_000L, "reminders" to listOf(row(5, 6_000L))))
        // Reminder 4 was dropped by the second replace, so its stale alarm shows nothing.
        ExpiryReminderReceiver().onReceive(app, fired.getValue(4))
        assertEquals(0, shadowOf(nm).size())
        ExpiryReminderReceiver().onReceive(app, fired.getValue(5))
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("T5", shadowOf(shown).contentTitle)
        // takeShown reports each shown reminder once, with its term, and is empty on the next
        // call.
        val taken = l.ask("expiry_reminders", "takeShown")
        assertEquals(listOf(mapOf<String, Any>("id" to 5, "at" to 6_000L, "term" to 9_000L)), taken)
        assertEquals(emptyList<Any>(), l.ask("expiry_reminders", "takeShown"))

        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // A tap delivered to the running activity is sent to Dart as opened and can still be
        // taken, but it does not count as a launch open.
        l.controller.newIntent(open)
        assertEquals(listOf("opened"), l.dart.invoked.filter { it.channel == "torrezo/expiry_reminders" }.map { it.method })
        assertEquals(5, l.ask("expiry_reminders", "takeTapped"))
        assertEquals(false, l.ask("expiry_reminders", "consumeLaunchOpen"))

        // A fresh launch from the tap gives the launch open and the tapped id once each.
        val fresh = launch(Intent(open))
        assertEquals(true, fresh.ask("expiry_reminders", "consumeLaunchOpen"))
        assertEquals(false, fresh.ask("expiry_reminders", "consumeLaunchOpen"))
        assertEquals(5, fresh.ask("expiry_reminders", "takeTapped"))
        assertNull(fresh.ask("expiry_reminders", "takeTapped"))
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents, so the old tap is
        // ignored.
        val reentry = launch(Intent(open).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals(false, reentry.ask("expiry_reminders", "consumeLaunchOpen"))
        assertNull(reentry.ask("expiry_reminders", "takeTapped"))
    }

    @Test fun quickTile() {
        val l = launch()
        val tile = Robolectric.buildService(LamaTileService::class.java).create().get()
        // syncState only records the state; the tile shows it on the next onStartListening.
        l.ask("quick_tile", "syncState", mapOf("active" to true))
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        l.ask("quick_tile", "syncState", mapOf("active" to false))
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(false, l.ask("quick_tile", "consumeLaunchToggle"))
        // A tile click starts MainActivity with ACTION_TOGGLE_VPN, which the running activity
        // sends to Dart as toggle.
        tile.onClick()
        val toggle = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_TOGGLE_VPN, toggle.action)

        l.controller.newIntent(toggle)
        assertEquals(listOf("toggle"), l.dart.invoked.filter { it.channel == "torrezo/quick_tile" }.map { it.method })
        val fresh = launch(Intent(toggle))
        assertEquals(true, fresh.ask("quick_tile", "consumeLaunchToggle"))
        assertEquals(false, fresh.ask("quick_tile", "consumeLaunchToggle"))
        val reentry = launch(Intent(toggle).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertEquals(false, reentry.ask("quick_tile", "consumeLaunchToggle"))
    }

    @Test fun renderer() {
        // Impeller is turned off at launch only when the hardware is ranchu. prefersSkia answers
        // true below API 29, and at API 35 for ranchu hardware or a Goldfish third argument, but
        // false for ranchu64 with goldfish_x86.
        assertFalse(launch().activity.flutterEngine!!.shellArgs.toArray().contains("--enable-impeller=false"))
        ShadowBuild.setHardware("ranchu")
        assertTrue(launch().activity.flutterEngine!!.shellArgs.toArray().contains("--enable-impeller=false"))
        assertTrue(RenderBackend.prefersSkia(28, "qcom", "msm"))
        assertFalse(RenderBackend.prefersSkia(29, "qcom", "msm"))
        assertTrue(RenderBackend.prefersSkia(35, "qcom", "Goldfish"))
        assertTrue(RenderBackend.prefersSkia(35, "ranchu", "x"))
        assertFalse(RenderBackend.prefersSkia(35, "ranchu64", "goldfish_x86"))
    }
}
