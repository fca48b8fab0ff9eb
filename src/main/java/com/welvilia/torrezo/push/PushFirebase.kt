package com.welvilia.torrezo.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase без `google-services.json`: параметры проекта приходят в [PushOptions]
 * и сохраняются в `SharedPreferences`, чтобы поднять `FirebaseApp` и при следующем запуске.
 */
object PushFirebase {
    private const val TAG = "LamaPush"

    /**
     * The project parameters live in this preferences file and are rewritten as a whole.
     */
    private const val PREFS = "push_firebase"

    /** Сохранённые параметры Firebase в `SharedPreferences` [PREFS]. */
    private fun saved(context: Context): SavedPushOptions {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return SavedPushOptions(object : SavedPushOptions.Prefs {
            override fun all(): Map<String, *> = prefs.all
            override fun replace(values: Map<String, String>) {
                // clear runs first, so keys missing from values do not survive from an earlier
                // save. apply writes asynchronously.
                prefs.edit().clear().apply { values.forEach { (key, value) -> putString(key, value) } }.apply()
            }

            override fun clear() {
                prefs.edit().clear().apply()
            }
        })
    }

    /**
     * Сохраняет [options] и поднимает default-app Firebase, если его ещё нет.
     * `true`, если default-app доступен; `false`, если поднять его не удалось.
     */
    fun configure(context: Context, options: PushOptions): Boolean {
        // Options are saved before initialization, so they stay stored even if ensureApp fails and
        // can be used by restore later.
        saved(context).save(options)
        return ensureApp(context, options)
    }

    /** Поднимает Firebase по сохранённым параметрам. */
    fun restore(context: Context) {
        saved(context).restore { ensureApp(context, it) }
    }

    /** Забывает сохранённые параметры и удаляет FCM-токен. */
    fun forget(context: Context) {
        saved(context).forget()
        // Without the default app the token step is skipped. The saved parameters are already
        // forgotten either way.
        if (!ready(context)) return
        try {
            // The returned task is not awaited, so deletion may still be pending when this
            // returns.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "forget: ${e.javaClass.simpleName}")
        }
    }

    /** `true`, когда default-app Firebase уже живёт. */
    fun ready(context: Context): Boolean =
        FirebaseApp.getApps(context).any { it.name == FirebaseApp.DEFAULT_APP_NAME }

    /**
     * Текущий FCM-токен, либо `null`, если default-app не поднят или токен получить не удалось.
     */
    fun token(
        context: Context,
        done: (String?) -> Unit,
    ) {
        // On this path done runs synchronously. On the other path it runs later, from the task
        // listener.
        if (!ready(context)) {
            done(null)
            return
        }

        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                done(if (task.isSuccessful) task.result else null)
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "token: ${e.javaClass.simpleName}")
            done(null)
        }
    }

    /**
     * Поднимает default-app из [options], если его ещё нет. Ошибку логирует и возвращает `false`.
     */
    private fun ensureApp(
        context: Context,
        options: PushOptions,
    ): Boolean =
        try {
            // An existing default app is left as is, so options that differ from it are not
            // applied.
            if (!ready(context)) FirebaseApp.initializeApp(context, firebaseOptions(options))
            true
        } catch (e: RuntimeException) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "Firebase не поднялся: ${e.javaClass.simpleName}")
            false
        }

    private fun firebaseOptions(options: PushOptions): FirebaseOptions =
        FirebaseOptions.Builder()
            .setApiKey(options.apiKey)
            .setApplicationId(options.appId)
            .setGcmSenderId(options.senderId)
            .setProjectId(options.projectId)
            .build()
}
