// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient: setup always
// finishes OK, and the billing config's storefront country is the device locale's country.
// Nothing about purchases is served.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

/** A connection to Google Play's billing service; its callbacks run on the main looper. */
class BillingClient private constructor() {
    private val main = Handler(Looper.getMainLooper())

    /** Connects; the listener hears setup finish OK. */
    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /** The billing config: the storefront country. */
    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        main.post {
            listener.onBillingConfigResponse(BillingResult(BillingResponseCode.OK), BillingConfig(Locale.getDefault().country))
        }
    }

    fun endConnection() = Unit

    class Builder internal constructor() {
        fun setListener(listener: PurchasesUpdatedListener) = this

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun build() = BillingClient()
    }

    /** Play Billing's response codes (the one used here). */
    object BillingResponseCode {
        const val OK = 0
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
