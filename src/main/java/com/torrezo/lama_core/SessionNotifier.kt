/*
 * Builds and posts the VPN service's notifications: one ongoing notification whose text, style and
 * actions follow a session state string, and one-off notices that all share NOTICE_ID so each
 * replaces the last. The state is also stored in the notification's extras so shownState can read
 * back what is currently displayed. The companion hands out ongoing ids by turns, maps a
 * network-waiting phase onto the ongoing state, and can cancel the notice without an instance.
 */
package com.torrezo.lama_core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.os.Bundle

/**
 * Posts the VPN service's ongoing notification and its one-off notices.
 */
class SessionNotifier(
    private val service: VpnService,
    private val appLabel: String,
    val ongoingId: Int,
) {
    /**
     * Throws at construction if the service has no NotificationManager.
     */
    private val manager = service.getSystemService(NotificationManager::class.java)!!
    init {
        // Channels exist only from Android O; builder() posts to CHANNEL_ID, which is created here
        // once per instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    service.getString(R.string.lama_core_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
    }

    fun ongoing(state: String): Notification {
        // Unknown states fall back to the connecting text, e.g. "disconnected" shows as
        // connecting.
        val message = when (state) {
            STATE_CONNECTED -> R.string.lama_core_state_connected
            STATE_CONNECTING -> R.string.lama_core_state_connecting
            STATE_RECONNECTING -> R.string.lama_core_state_reconnecting
            STATE_WAITING_NETWORK -> R.string.lama_core_state_waiting_network
            STATE_NO_SERVER -> R.string.lama_core_state_no_server
            else -> R.string.lama_core_state_connecting
        }
        val builder = builder()
            .setContentTitle(appLabel)
            .setContentText(service.getString(message))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addExtras(
                Bundle().apply { putString(EXTRA_STATE, state) },
            )
        // Only the noServer state gets expanded text and the longer disconnect label.
        val guidance = state == STATE_NO_SERVER
        if (guidance) {
            builder.setStyle(Notification.BigTextStyle().bigText(service.getString(message)))
        }
        // An always-on VPN gets no disconnect action; below Android Q alwaysOn() is false, so the
        // action is always added there.
        if (!alwaysOn()) {
            builder.addAction(
                disconnectAction(
                    if (guidance) {
                        R.string.lama_core_action_disconnect_vpn
                    } else {
                        R.string.lama_core_action_disconnect
                    },
                ),
            )
        }
        // The tap action is skipped when the package has no launch intent.
        openAppIntent()?.let(builder::setContentIntent)
        // From Android S this asks for the foreground notification to be shown at once rather than
        // deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Reposting under the same ongoingId updates the shown notification in place.
     */
    fun showOngoing(state: String) {
        manager.notify(ongoingId, ongoing(state))
    }

    // Reads the state stored in the currently shown ongoing notification.
    fun shownState(): String? =
        manager.activeNotifications.firstOrNull { it.id == ongoingId }
            ?.notification?.extras?.getString(EXTRA_STATE)

    fun needsAppNotice(): Notification = notice(R.string.lama_core_notice_open_app)

    fun failedNotice(): Notification = notice(R.string.lama_core_notice_failed)

    /**
     * A new notice replaces any earlier one because every notice uses NOTICE_ID.
     */
    fun showNotice(notice: Notification) = manager.notify(NOTICE_ID, notice)

    fun clearNotice() = manager.cancel(NOTICE_ID)

    /**
     * Notices dismiss themselves when tapped and, unlike the ongoing notification, carry no action
     * or state extra.
     */
    private fun notice(text: Int): Notification {
        val builder = builder()
            .setContentTitle(appLabel)
            .setContentText(service.getString(text))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
        openAppIntent()?.let(builder::setContentIntent)
        return builder.build()
    }

    private fun builder(): Notification.Builder =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
        }).setSmallIcon(android.R.drawable.ic_lock_lock)

    private fun alwaysOn(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service.isAlwaysOn

    /**
     * Tapping sends ACTION_DISCONNECT to TorreZoService through a service PendingIntent.
     */
    private fun disconnectAction(label: Int): Notification.Action {
        val intent = Intent(service, TorreZoService::class.java)
            .setAction(TorreZoService.ACTION_DISCONNECT)
        val pending = PendingIntent.getService(
            service,
            REQUEST_DISCONNECT,
            intent,
            PENDING_FLAGS,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(service, android.R.drawable.ic_menu_close_clear_cancel),
            service.getString(label),
            pending,
        ).build()
    }

    private fun openAppIntent(): PendingIntent? {
        val intent = service.packageManager.getLaunchIntentForPackage(service.packageName)
            ?: return null
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return PendingIntent.getActivity(
            service,
            REQUEST_OPEN_APP,
            intent,
            PENDING_FLAGS,
        )
    }

    companion object {
        const val NOTICE_ID = 2
        private const val CHANNEL_ID = "lama_vpn"
        private const val EXTRA_STATE = "com.torrezo.lama_core.session_state"
        /**
         * Distinct request codes keep the open-app and disconnect PendingIntents from replacing
         * each other.
         */
        private const val REQUEST_OPEN_APP = 0
        private const val REQUEST_DISCONNECT = 1
        /**
         * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent's extras; FLAG_IMMUTABLE stops
         * the receiver from changing the intent and is required from Android S.
         */
        private const val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or
          PendingIntent.FLAG_IMMUTABLE
        /**
         * Neither id equals NOTICE_ID, so an ongoing notification never overwrites a notice.
         */
        val ONGOING_IDS = listOf(1, 3)

        // Each call hands out the next id from ONGOING_IDS in turn.
        private var ongoingTurn = 0

        /**
         * The turn counter grows on each call and the modulo picks the id: successive calls return
         * 1, 3, 1, 3.
         */
        fun takeOngoingId(): Int = ONGOING_IDS[ongoingTurn++ % ONGOING_IDS.size]

        // While waiting for the network, that phase decides the ongoing state.
        fun ongoingKey(state: String, phase: String?): String = when {
            // For example state reconnecting with phase waitingNetwork yields waitingNetwork; any
            // other phase keeps the state.
            phase == "waitingNetwork" -> STATE_WAITING_NETWORK
            else -> state
        }

        const val STATE_CONNECTED = "connected"
        const val STATE_CONNECTING = "connecting"
        const val STATE_RECONNECTING = "reconnecting"
        const val STATE_WAITING_NETWORK = "waitingNetwork"
        const val STATE_NO_SERVER = "noServer"

        // Cancels the notice notification, ignoring any failure.
        fun dismissNotice(context: Context) {
            // Static so callers without a notifier instance can clear the notice.
            try {
                context.getSystemService(NotificationManager::class.java)?.cancel(NOTICE_ID)
            } catch (_: RuntimeException) {
                // Best effort only.
            }
        }
    }
}
