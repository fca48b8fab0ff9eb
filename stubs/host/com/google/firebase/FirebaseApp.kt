// Stand-in for Firebase's com.google.firebase.FirebaseApp: the process's initialized Firebase
// apps, by name, kept in memory.
package com.google.firebase

import android.content.Context

/** One initialized Firebase app. */
class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {

    /** Removes this app; it is no longer listed and can be initialized again. */
    fun delete() {
        synchronized(apps) { apps.remove(name) }
    }

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"

        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        /** Initializes the default app; throws IllegalStateException when it already exists. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "the default app is up already" }
            FirebaseApp(DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        /** The default app; throws IllegalStateException before it is initialized. */
        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            checkNotNull(apps[DEFAULT_APP_NAME]) { "no default app yet" }
        }
    }
}
