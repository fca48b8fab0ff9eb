// Stand-in for AppMetrica's io.appmetrica.analytics.StartupParamsCallback.
package io.appmetrica.analytics

/** Hears the startup parameters AppMetrica was asked for. */
interface StartupParamsCallback {
    fun onReceive(result: Result?)

    fun onRequestError(reason: Reason, result: Result?)

    /** The asked-for parameters; null for those not asked for. */
    class Result internal constructor(
        @JvmField val deviceId: String?,
        @JvmField val deviceIdHash: String?,
        @JvmField val uuid: String?,
    )

    /** Why the request failed. */
    class Reason internal constructor(@JvmField val value: String)

    companion object {
        const val APPMETRICA_UUID = "appmetrica_uuid"
        const val APPMETRICA_DEVICE_ID = "appmetrica_device_id"
        const val APPMETRICA_DEVICE_ID_HASH = "appmetrica_device_id_hash"
    }
}
