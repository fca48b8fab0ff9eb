// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: an FCM message read from
// the Bundle the host delivers, with FCM's keys ("google.message_id", "gcm.n.*" or the older
// "gcm.notification.*", the rest being the data).
package com.google.firebase.messaging

import android.os.Bundle

/** One FCM message, as delivered in [bundle]. */
class RemoteMessage(private val bundle: Bundle) {

    /** The data payload: the string extras that are not FCM's own keys. */
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in RESERVED }
            .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }
            .toMap()

    val messageId: String?
        get() = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    /**
     * The notification part: present when the message is flagged a notification ("gcm.n.e" =
     * "1") or carries a title or body.
     */
    val notification: Notification?
        get() {
            val title = notificationValue("title")
            val body = notificationValue("body")
            val flagged = notificationValue("e") == "1"
            return if (flagged || title != null || body != null) Notification(title, body) else null
        }

    private fun notificationValue(key: String): String? =
        bundle.getString("gcm.n.$key") ?: bundle.getString("gcm.notification.$key")

    /** A message's notification part. */
    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
