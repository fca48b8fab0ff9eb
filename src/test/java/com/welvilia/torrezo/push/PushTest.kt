/*
 * Exercises the push flow through torrezo/push and its torrezo/push/events stream. It covers
 * Firebase set up from options passed over the channel, tokens, notification channels and
 * settings, a message delivered to PushMessagingService, and a notification tap that reopens
 * MainActivity. noFirebase deletes any default FirebaseApp before and after each test, because
 * FirebaseApp instances belong to the process and would carry over between tests. A received push
 * goes to Dart while the stream is listened to; after cancel it is shown as a notification whose
 * tap intent carries the message id and data back.
 */
package com.welvilia.torrezo.push

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.welvilia.torrezo.Launches
import com.welvilia.torrezo.MainActivity
import com.welvilia.torrezo.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** The push channel and stream, a push received by PushMessagingService, and a push tap. */
@RunWith(RobolectricTestRunner::class)
class PushTest : Launches() {
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The first data key is the one used as the push id.
     */
    private val id = PushPayload.DATA_KEYS.first()
    private val options = mapOf("apiKey" to "k", "senderId" to "1", "projectId" to "p",
        "apps" to mapOf("com.welvilia.torrezo" to "1:1:android:a"))

    /**
     * A tap intent is MainActivity with a message id and the data as string extras, the same form
     * a shown push notification opens with.
     */
    private fun tap(vararg data: Pair<String, String>) = Intent(app, MainActivity::class.java)
        .putExtra("google.message_id", "m1").also { i -> data.forEach { i.putExtra(it.first, it.second) } }
    private fun receive(vararg extras: Pair<String, String>) {
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("google.message_id", "m1")
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Starting the service with a receive intent delivers the message to PushMessagingService
        // through the Firebase Messaging service.
        Robolectric.buildService(PushMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Before @After fun noFirebase() {
        if (FirebaseApp.getApps(app).isNotEmpty()) FirebaseApp.getInstance().delete()
    }

    @Test fun pushChannel() {
        val l = launch()
        // Options without every field fail to initialize and leave no token.
        assertEquals(false, l.ask("push", "initialize", mapOf("apiKey" to "k")))
        assertNull(l.ask("push", "token"))
        assertEquals(true, l.ask("push", "initialize", options))
        val token = l.ask("push", "token") as String
        assertEquals(token, l.ask("push", "token"))
        assertNull(l.ask("push", "takeInitialOpened"))
        assertEquals(TimeZone.getDefault().id, l.ask("push", "timeZone"))
        // forget drops the token, so the next token call gets a new one.
        assertNull(l.ask("push", "forget"))
        assertNotEquals(token, l.ask("push", "token"))

        assertEquals(true, l.ask("push", "openNotificationSettings"))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("com.welvilia.torrezo", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // Entries without an id are skipped; important set to true gives high importance, and any
        // other value gives default.
        l.ask("push", "ensureChannels", listOf(
            mapOf("id" to "service", "name" to "Service", "important" to true, "description" to "d"),
            mapOf("name" to "no id"),
            mapOf("id" to "promo", "name" to "Promo", "important" to "yes"),
        ))
        assertEquals(listOf("promo" to NotificationManager.IMPORTANCE_DEFAULT, "service" to NotificationManager.IMPORTANCE_HIGH),
            nm.notificationChannels.map { it.id to it.importance }.sortedBy { it.first })
        assertEquals(false, l.ask("push", "channelBlocked", "promo"))
        // Lowering a channel's importance to none makes it blocked, while an unknown channel is
        // not blocked.
        nm.createNotificationChannel(nm.getNotificationChannel("promo").apply { importance = NotificationManager.IMPORTANCE_NONE })
        assertEquals(true, l.ask("push", "channelBlocked", "promo"))
        assertEquals(false, l.ask("push", "channelBlocked", "gone"))

        assertEquals(false, l.ask("push", "permissionBlocked"))
        // Disabled notifications alone do not count as blocked; permissionBlocked reads true only
        // after the permission has been requested.
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(false, l.ask("push", "permissionBlocked"))
        l.dart.call("torrezo/expiry_reminders", "requestPermission")
        assertEquals(true, l.ask("push", "permissionBlocked"))
    }

    @Test fun pushFirebase() {
        // The second configure still returns true but leaves application id a in place; its
        // options are kept, though, since restore after delete brings back b.
        assertTrue(PushFirebase.configure(app, PushOptions("k", "a", "1", "p")))
        assertTrue(PushFirebase.configure(app, PushOptions("k", "b", "1", "p")))
        assertEquals("a", FirebaseApp.getInstance().options.applicationId)
        FirebaseApp.getInstance().delete()
        PushFirebase.restore(app)
        assertEquals("b", FirebaseApp.getInstance().options.applicationId)
        // forget clears the saved options, so a restore after it sets nothing up and ready is
        // false.
        PushFirebase.forget(app)
        FirebaseApp.getInstance().delete()
        PushFirebase.forget(app)
        PushFirebase.restore(app)
        assertFalse(PushFirebase.ready(app))
    }

    @Test fun pushReceived() {
        val l = launch()
        val stream = l.dart.listen("torrezo/push/events")
        // With a listener, the message goes to Dart with only the known data keys plus title and
        // body, and no notification is shown.
        receive("category" to "promo", "other" to "x", "gcm.n.title" to "T", "gcm.n.body" to "B")
        idle()
        assertEquals(listOf(mapOf("type" to "message", "data" to mapOf("category" to "promo"), "title" to "T", "body" to "B")),
            stream.events)
        assertEquals(0, shadowOf(nm).size())
        l.dart.cancel("torrezo/push/events")

        receive("category" to "promo", "gcm.n.title" to "T", "gcm.n.body" to "B")
        // After cancel, the same push is shown on its category's channel, and the tap intent
        // carries the message id and category.
        val shown = shadowOf(nm).allNotifications.single()
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals("m1", open.getStringExtra("google.message_id"))
        assertEquals("promo", open.getStringExtra("category"))
        assertEquals("promo", shown.channelId)
        // A push with category service and no title or body adds no notification, so the count
        // stays at one.
        receive("category" to "service")
        assertEquals(1, shadowOf(nm).size())

        // A refresh push is not shown but held, and a listener that joins later gets the refresh
        // event.
        receive("action" to "{\"type\": \"refresh_subscription\"}", "gcm.n.title" to "T")
        assertEquals(1, shadowOf(nm).size())
        val later = l.dart.listen("torrezo/push/events")
        idle()
        assertEquals(listOf(PushPayload.refresh()), later.events)
        l.dart.cancel("torrezo/push/events")
    }

    @Test fun pushTap() {
        val l = launch(tap(id to "x1", "category" to "promo", "other" to "y"))
        val opened = mapOf("type" to "opened", "data" to mapOf(id to "x1", "category" to "promo"), "title" to null, "body" to null)
        // The launch tap is taken once. A tap delivered by newIntent with no listener can be taken
        // again, but with a listener it goes to the stream instead.
        assertEquals(opened, l.ask("push", "takeInitialOpened"))
        assertNull(l.ask("push", "takeInitialOpened"))
        l.controller.newIntent(tap(id to "x1", "category" to "promo"))
        assertEquals(opened, l.ask("push", "takeInitialOpened"))
        val stream = l.dart.listen("torrezo/push/events")
        l.controller.newIntent(tap(id to "x1", "category" to "promo"))
        idle()
        assertEquals(listOf(opened), stream.events)
        assertNull(l.ask("push", "takeInitialOpened"))
        l.dart.cancel("torrezo/push/events")

        // A relaunch from history does not replay the old tap.
        val reentry = launch(tap(id to "x1").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertNull(reentry.ask("push", "takeInitialOpened"))
    }
}
