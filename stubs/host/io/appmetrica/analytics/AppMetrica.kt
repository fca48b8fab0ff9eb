// Stand-in for AppMetrica's io.appmetrica.analytics.AppMetrica: the device id hash is made up
// locally (random, kept for the process) and answered at once; no network.
package io.appmetrica.analytics

import android.content.Context
import java.util.UUID

/** AppMetrica's entry point. */
object AppMetrica {
    /** A decimal unsigned 64-bit number, as the hash that AppMetrica answers. */
    private val deviceIdHash = UUID.randomUUID().mostSignificantBits.toULong().toString()

    /** Answers [callback] with the hash when [params] ask for it. */
    @JvmStatic
    fun requestStartupParams(context: Context, callback: StartupParamsCallback, params: List<String>) {
        callback.onReceive(StartupParamsCallback.Result(deviceIdHash.takeIf { "appmetrica_device_id_hash" in params }))
    }
}
