// Stand-in for AppMetrica's io.appmetrica.analytics.AppMetrica: the startup parameters are made
// up locally (random, kept for the process) and answered at once; no network.
package io.appmetrica.analytics

import android.content.Context
import java.util.UUID

/** AppMetrica's entry point. */
object AppMetrica {
    private val uuid = UUID.randomUUID().toString().replace("-", "")
    private val device = UUID.randomUUID()
    private val deviceId = device.toString().replace("-", "")

    /** AppMetrica's device id hash is a decimal unsigned 64-bit number; here, of the device id. */
    private val deviceIdHash = device.mostSignificantBits.toULong().toString()

    /** Answers [callback] with the [params] asked for. */
    @JvmStatic
    fun requestStartupParams(context: Context, callback: StartupParamsCallback, params: List<String>) {
        callback.onReceive(
            StartupParamsCallback.Result(
                deviceId = deviceId.takeIf { StartupParamsCallback.APPMETRICA_DEVICE_ID in params },
                deviceIdHash = deviceIdHash.takeIf { StartupParamsCallback.APPMETRICA_DEVICE_ID_HASH in params },
                uuid = uuid.takeIf { StartupParamsCallback.APPMETRICA_UUID in params },
            ),
        )
    }
}
