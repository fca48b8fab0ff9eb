package com.welvilia.torrezo.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Каналы push-уведомлений: создание и проверка, не выключен ли канал. */
object PushChannels {
    fun ensure(context: Context, channels: List<Map<String, Any?>>) {
        // Channels exist only from API 26, so earlier versions have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        for (channel in channels) {
            // An entry without a string id or name is skipped, and the rest of the list is still
            // created.
            val id = channel["id"] as? String ?: continue
            val name = channel["name"] as? String ?: continue
            // Only a Boolean true counts. A missing or non-Boolean value gives default importance.
            val important = channel["important"] == true
            val importance =
                if (important) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            val nativeChannel = NotificationChannel(id, name, importance)
            nativeChannel.description = channel["description"] as? String
            // Calling this again with an existing id updates that channel rather than adding a
            // second one.
            manager.createNotificationChannel(nativeChannel)
        }
    }

    /**
     * `true`, если канал в системе выключен.
     * Нет id, нет канала или ОС раньше Oreo — `false`.
     */
    fun blocked(context: Context, id: String?): Boolean {
        if (id == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        return isOff(manager.getNotificationChannel(id)?.importance)
    }

    /** `true` только для `IMPORTANCE_NONE`; неизвестная важность (`null`) — не выключен. */
    fun isOff(importance: Int?) = importance == NotificationManager.IMPORTANCE_NONE
}
