/*
 * Posts a system notification for a push message that no Dart listener received. It skips messages
 * with no text and does nothing when notifications are disabled. The app's launch intent carries
 * the message data, and a tap reopens the app through an immutable PendingIntent. The channel is
 * chosen from the message category, and the icon and colour come from manifest metadata.
 */
package com.welvilia.torrezo.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.welvilia.torrezo.R

/**
 * Системное уведомление по пришедшему push'у; тап открывает приложение с данными сообщения.
 */
object PushNotifier {
    fun show(
        context: Context,
        data: Map<String, String>,
        title: String?,
        body: String?,
        messageId: String?,
    ) {
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        PushPayload.DATA_KEYS.forEach { key -> data[key]?.let { launch.putExtra(key, it) } }
        // The message id extra is always set, and it is empty when messageId is null.
        launch.putExtra("google.message_id", messageId.orEmpty())
        // Only the exact category "promo" selects the promo channel. A missing or any other
        // category goes to "service".
        val categoryId = if (data["category"] == "promo") "promo" else "service"
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, categoryId)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
        val meta = metaData(context)
        // A value of 0 means the metadata entry is absent, so the bundled icon is used.
        val icon = meta?.getInt("com.google.firebase.messaging.default_notification_icon", 0)?.takeIf { it != 0 }
        // The request code is the hash of data id or messageId, and 0 when both are null. Pushes
        // with the same id share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        builder
            .setSmallIcon(icon ?: R.drawable.ic_stat_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    (data["id"] ?: messageId).hashCode(),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        val color = meta?.getInt("com.google.firebase.messaging.default_notification_color", 0)?.takeIf { it != 0 }
        if (color != null) builder.setColor(context.getColor(color))
        // With id 0 and the data id as tag, a later push with the same tag replaces the earlier
        // notification.
        manager.notify(data["id"], 0, builder.build())
    }

    private fun metaData(context: Context): Bundle? =
        try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
}
