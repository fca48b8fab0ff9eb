package com.welvilia.torrezo.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Приём FCM: сообщения и новый токен уходят в Dart через [PushEvents]; без подписчика
 * сообщение сохраняется, а уведомление показывается нативно через [PushNotifier].
 */
class PushMessagingService : FirebaseMessagingService() {
    /**
     * Шлёт новый токен в Dart через `EventChannel`, если есть активный подписчик;
     * иначе токен не сохраняется.
     */
    override fun onNewToken(token: String) {
        PushEvents.active?.deliver(PushPayload.token(token))
    }

    /**
     * Сначала отдаёт сообщение подписчику в Dart. Без подписчика сохраняет его в [PushReceived];
     * refresh помечает в [PushRefresh], а сообщение с notification показывает нативно.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val fcm = message.data
        val notification = message.notification
        val delivered =
            PushEvents.active?.deliver(
                PushPayload.message(fcm, notification?.title, notification?.body),
            ) == true
        // Delivery counts once a sink exists, so the message is then neither stored nor shown
        // natively.
        if (delivered) return

        // Stored before the refresh check, so refresh messages are kept as well as marked.
        PushReceived.add(this, fcm)

        if (PushPayload.isRefresh(fcm)) {
            PushRefresh.mark(this)
            // Refresh messages never produce a native notification.
            return
        }

        // Data-only messages are stored but not shown.
        if (notification == null) return
        PushNotifier.show(
            this,
            fcm,
            notification.title,
            notification.body,
            message.messageId,
        )
    }
}
