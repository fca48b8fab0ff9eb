package com.welvilia.torrezo.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import java.util.Locale

/**
 * Storefront country read from Google Play's `BillingConfig`.
 */
internal object PlayCountry {

    private val ALPHA2 = Regex("[A-Z]{2}")
    const val TIMEOUT_MS = 2_000L
    // Upper bound for a caller-provided timeout.
    const val MAX_TIMEOUT_MS = 30_000L

    /**
     * Whether this install's payments run through Google Play: the installer
     * is `"play"` or the build is Play-signed ([PlaySigning.isPlaySigned]).
     * Pure for testability.
     */
    internal fun asksPlay(installer: String?, playSigned: Boolean): Boolean {
        return installer == "play" || playSigned
    }

    /**
     * Clamp the caller-provided timeout into [TIMEOUT_MS]..[MAX_TIMEOUT_MS].
     * A value that is not a number falls back to [TIMEOUT_MS].
     * Pure for testability.
     */
    internal fun timeoutOf(raw: Any?): Long {
        // Only a Number counts: the string "5000" falls back to 2000, and 2500.7 becomes 2500.
        val requested = (raw as? Number)?.toLong() ?: TIMEOUT_MS
        // 500 is raised to 2000 and 60000 is lowered to 30000, so a reply always comes within 2 to
        // 30 seconds.
        return requested.coerceIn(TIMEOUT_MS, MAX_TIMEOUT_MS)
    }

    /**
     * Normalized country from a billing config result. Null when the call
     * failed or the code, trimmed and uppercased, is not two letters A-Z.
     * Pure for testability.
     */
    internal fun countryOf(ok: Boolean, countryCode: String?): String? {
        if (!ok) return null
        // Locale.ROOT keeps uppercasing independent of the device language. " us " becomes "US",
        // while "USA" is rejected.
        val normalized = countryCode?.trim()?.uppercase(Locale.ROOT)
        return normalized?.takeIf { it.matches(ALPHA2) }
    }

    /**
     * Read the storefront country on demand. Never raises: every failure —
     * non-Play install, missing service, timeout, bad response — replies
     * `null`.
     */
    fun read(
        context: Context,
        installer: String?,
        playSigned: Boolean,
        timeoutMs: Long,
        reply: (String?) -> Unit,
    ) {
        // Non-Play installs reply right away, on the caller's thread, without creating a client.
        if (!asksPlay(installer, playSigned)) {
            reply(null); return
        }
        // All completions go through this main-thread handler, so the reply and the timer removal
        // always run on the main thread.
        val main = Handler(Looper.getMainLooper())
        val once = OneReply(reply)
        var client: BillingClient? = null
        val onTimeout = Runnable { finish(main, once, client, null) }
        try {
            // Using the application context keeps the client from holding a shorter-lived context.
            val created = BillingClient.newBuilder(context.applicationContext)
                .setListener { _, _ -> }
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build()
            client = created
            // The timer is armed before connecting, so a reply comes even if setup never calls
            // back.
            main.postDelayed(onTimeout, timeoutMs)
            created.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        finish(main, once, created, null, onTimeout); return
                    }
                    try {
                        val params = GetBillingConfigParams.newBuilder().build()
                        created.getBillingConfigAsync(params) { configResult, config ->
                            // Checked in the same closure that reads the field;
                            // the config instance is used nowhere else.
                            finish(
                                main,
                                once,
                                created,
                                countryOf(
                                    configResult.responseCode == BillingClient.BillingResponseCode.OK,
                                    config?.countryCode,
                                ),
                                onTimeout,
                            )
                        }
                    } catch (_: Throwable) {
                        finish(main, once, created, null, onTimeout)
                    }
                }

                // A disconnect before any reply counts as failure. After a reply, OneReply makes
                // it a no-op.
                override fun onBillingServiceDisconnected() {
                    finish(main, once, created, null, onTimeout)
                }
            })
        } catch (_: Throwable) {
            // The client is still null here if the builder threw, and finish tolerates that.
            finish(main, once, client, null, onTimeout)
        }
    }

    private fun finish(
        main: Handler,
        once: OneReply<String?>,
        client: BillingClient?,
        country: String?,
        timeout: Runnable? = null,
    ) {
        // Every completion path converges here and is posted to the main handler.
        main.post {
            if (timeout != null) main.removeCallbacks(timeout)
            // Only the path that delivered ends the connection, so endConnection runs at most
            // once.
            if (once.send(country)) {
                try { client?.endConnection() } catch (_: Throwable) {}
            }
        }
    }
}
