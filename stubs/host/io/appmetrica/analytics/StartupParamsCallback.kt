// Stand-in for AppMetrica's io.appmetrica.analytics.StartupParamsCallback.
package io.appmetrica.analytics

/** Hears the startup parameters AppMetrica was asked for. */
interface StartupParamsCallback {
    fun onReceive(result: Result?)

    fun onRequestError(reason: Reason, result: Result?)

    /** The asked-for parameters; null for those not asked for. */
    class Result internal constructor(@JvmField val deviceIdHash: String?)

    /** Why the request failed. */
    class Reason internal constructor()
}
