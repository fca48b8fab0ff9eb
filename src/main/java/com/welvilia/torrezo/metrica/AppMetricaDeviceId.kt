package com.welvilia.torrezo.metrica

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.StartupParamsCallback
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Отдаёт **хеш** appmetrica_device_id (`appmetrica_device_id_hash`) из стартовых
 * параметров AppMetrica.
 *
 * Колбэк приедет или со значением, или с ошибкой — но может и не прийти.
 * Поэтому ждём не дольше [TIMEOUT_MS], без повторов.
 */
internal object AppMetricaDeviceId {
    /**
     * Only 1 to 20 ASCII digits pass. Any other text from the callback becomes null.
     */
    private val ID = Regex("[0-9]{1,20}")
    private const val TIMEOUT_MS = 3_000L

    // Держим ссылки на колбэки, пока ждём ответа.
    private val waiting = Collections.newSetFromMap(
        ConcurrentHashMap<StartupParamsCallback, Boolean>(),
    )

    /**
     * Читает хеш в фоновом потоке и отдаёт ответ в [reply] на main-потоке.
     */
    fun read(context: Context, reply: (String?) -> Unit) {
        // The thread captures only the application context, so a passed activity is not held
        // during the wait.
        val ctx = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // requestHash blocks for up to TIMEOUT_MS, so it runs off the main thread. The reply is
        // still posted back to main.
        Thread({
            val id = of(ctx.packageName) { requestHash(ctx) }
            main.post { reply(id) }
        }, "appmetrica-id").start()
    }

    /**
     * @param fetch достаёт хеш appmetrica_device_id — здесь это [requestHash].
     *
     * Пакет без ключа AppMetrica, любая ошибка или значение не из цифр — это null.
     */
    internal fun of(packageName: String, fetch: () -> String?): String? {
        // Packages without a key return before fetch is called, so no request is made for them.
        if (AppMetricaKeys.forPackage(packageName) == null) return null
        // Any Throwable from fetch yields null, not only Exception.
        return try {
            fetch()?.takeIf { ID.matches(it) }
        } catch (_: Throwable) {
            null
        }
    }

    private fun requestHash(context: Context): String? {
        val latch = CountDownLatch(1)
        val result = AtomicReference<String?>()
        val callback = object : StartupParamsCallback {
            override fun onReceive(params: StartupParamsCallback.Result?) {
                result.set(params?.deviceIdHash)
                latch.countDown()
            }

            override fun onRequestError(
                reason: StartupParamsCallback.Reason,
                params: StartupParamsCallback.Result?,
            ) {
                // При ошибке берём то, что есть в частичном результате.
                result.set(params?.deviceIdHash)
                latch.countDown()
            }
        }
        waiting.add(callback)
        try {
            AppMetrica.requestStartupParams(
                context,
                callback,
                listOf("appmetrica_device_id_hash"),
            )
            // The result of await is ignored. On timeout the method returns whatever a callback
            // has set so far, usually null. A late callback writes to a result nobody reads.
            latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            return result.get()
        } finally {
            // Removed in finally, so a throwing request or a timeout does not leave the callback
            // in the set.
            waiting.remove(callback)
        }
    }
}
