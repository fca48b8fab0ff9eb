// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: an FCM message read from
// the Bundle the host delivers: its id, the notification's title and body, and the data extras.
package com.google.firebase.messaging

import android.os.Bundle

/** One FCM message, as delivered in [bundle]. */
class RemoteMessage(private val bundle: Bundle) {

    /** The data payload: the string extras other than the id and the notification's. */
    val data: Map<String, String>
        get() = bundle.keySet().filterNot { it in OWN_KEYS }
            .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }
            .toMap()

    val messageId: String?
        get() = bundle.getString(ID)

    /** The notification part: present when the message carries a title or a body. */
    val notification: Notification?
        get() {
            val title = bundle.getString(TITLE)
            val body = bundle.getString(BODY)
            return if (title != null || body != null) Notification(title, body) else null
        }

    /** A message's notification part. */
    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        const val ID = "google.message_id"
        const val TITLE = "gcm.n.title"
        const val BODY = "gcm.n.body"
        val OWN_KEYS = setOf(ID, TITLE, BODY)
    }
}
