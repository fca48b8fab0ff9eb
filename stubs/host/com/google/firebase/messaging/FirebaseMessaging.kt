// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: the FCM registration
// token, made up locally (no network) and kept until deleteToken.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

/** FCM for the default Firebase app. */
class FirebaseMessaging private constructor() {
    private var current: String? = null

    /** This install's registration token; the same one until [deleteToken]. */
    val token: Task<String>
        get() = Task(synchronized(this) { current ?: newToken().also { current = it } })

    /** Drops the token; the next [token] is a new one. */
    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Task(null)
    }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseMessaging>()

        /** The default app's messaging; throws IllegalStateException before that app exists. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            val app = FirebaseApp.getInstance()
            return synchronized(instances) { instances.getOrPut(app) { FirebaseMessaging() } }
        }

        /** A token shaped like FCM's: an instance id, a colon, and a long random part. */
        private fun newToken(): String {
            val random = SecureRandom()
            fun part(bytes: Int) = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteArray(bytes).also(random::nextBytes))
            return "${part(16)}:APA91b${part(100)}"
        }
    }
}
