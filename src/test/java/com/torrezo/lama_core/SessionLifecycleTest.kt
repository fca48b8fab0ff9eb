/*
 * Adds CoreHarness helpers for reading notifications and statuses, then runs the service through a
 * session under Robolectric. The session covers connecting up to connected with the ongoing
 * notification, disconnecting by call or by the notification's action, and a memory trim. It also
 * covers how startup handles an ongoing notification left behind. The disconnect tests check for
 * outcome userDisconnected and then wait for the service to become null. The leftover test seeds
 * the running-service list through the ActivityManager shadow to choose between dropping the
 * notification and keeping it.
 */
package com.torrezo.lama_core

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal fun CoreHarness.notifications() = app.getSystemService(NotificationManager::class.java)!!

/** The service's ongoing notification as shown, if any. */
internal fun CoreHarness.ongoing(): Notification? =
    notifications().activeNotifications.firstOrNull { it.id in SessionNotifier.ONGOING_IDS }?.notification

/** The status that ended the session (the service's own stop reports once more, without outcome). */
internal fun CoreHarness.ended() = statuses().first { it["phase"] == "disconnected" }

/** Waits until the last status after the first [from] has [phase]. */
internal fun CoreHarness.awaitNew(from: Int, phase: String) =
    waitFor("phase $phase after $from; saw ${statuses().map { it["phase"] }}") {
        // Compares only the last status after from, so a phase merely passed through does not
        // count.
        statuses().drop(from).lastOrNull()?.get("phase") == phase
    }

/** Core session jobs: connect, disconnect (person and notification), memory trim, leftover notification. */
@RunWith(RobolectricTestRunner::class)
class SessionLifecycleTest {
    @Test fun connectReachesConnectedWithSessionAndNotification() = CoreHarness().use { h ->
        h.connect(mapOf("config" to h.config(), "session" to 42))
        val statuses = h.statuses()
        // Statuses carry a state key: the first is connecting and the last is connected.
        assertEquals("connecting", statuses.first()["state"])
        // Distinct over all statuses: every one reports session 42.
        assertEquals(listOf(42L), statuses.map { (it["session"] as Number).toLong() }.distinct())
        assertEquals("connected", statuses.last()["state"])
        val connected = h.app.getString(R.string.lama_core_state_connected)
        // Polls, since the notification text may not show connected yet when the statuses do.
        h.waitFor("ongoing notification shows connected") {
            h.ongoing()?.extras?.getString(Notification.EXTRA_TEXT) == connected
        }
    }

    @Test fun personDisconnects() = CoreHarness().use { h ->
        h.connect()
        h.call("disconnect")
        h.awaitPhase("disconnected")
        assertEquals("userDisconnected", h.ended()["outcome"])
        h.waitFor("service stopped") { h.service == null }
    }

    @Test fun notificationActionDisconnects() = CoreHarness().use { h ->
        h.connect()
        // Polls until the notification carries an action.
        h.waitFor("ongoing notification") { h.ongoing()?.actions?.isNotEmpty() == true }
        // Exactly one action, the disconnect one.
        val action = h.ongoing()!!.actions.single()
        assertEquals(h.app.getString(R.string.lama_core_action_disconnect), action.title.toString())
        // Fires the PendingIntent as a tap on the action would.
        action.actionIntent.send()
        h.awaitPhase("disconnected")
        assertEquals("userDisconnected", h.ended()["outcome"])
        h.waitFor("service stopped") { h.service == null }
    }

    @Test fun memoryTrimFreesGoMemory() = CoreHarness().use { h ->
        h.connect()
        h.service!!.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // TRIM_MEMORY_RUNNING_CRITICAL has the value 15, which the log line shows.
        h.waitFor("trim line") { "core: trim level 15 → free Go memory" in h.logs() }
    }

    @Test fun leftoverNotificationDroppedOnlyWithoutService() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // Posts a notification under the first ongoing id on the lama_vpn channel, as a process
        // that is gone might have left it.
        fun leave() = nm.notify(SessionNotifier.ONGOING_IDS[0],
            Notification.Builder(app, "lama_vpn").setSmallIcon(android.R.drawable.ic_lock_lock).build())
        leave()
        // No running service is listed, so starting the harness drops the leftover.
        CoreHarness().use { h ->
            h.pump()
            assertFalse("leftover dropped", nm.activeNotifications.any { it.id in SessionNotifier.ONGOING_IDS })
        }
        // The system still lists the service: the notification is left alone after the grace.
        leave()
        // Lists TorreZoService as a running service, which keeps the notification.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply {
                service = ComponentName(app, TorreZoService::class.java); pid = 4242
            }))
        CoreHarness().use { h ->
            h.waitFor("left alone", 10_000) { h.logs().any { "left alone" in it } }
            assertTrue(nm.activeNotifications.any { it.id in SessionNotifier.ONGOING_IDS })
        }
    }
}
