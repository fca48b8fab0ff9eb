// Stand-in for Google Play Billing's com.android.billingclient.api.BillingConfigResponseListener.
package com.android.billingclient.api

/** Hears the answer of [BillingClient.getBillingConfigAsync]; the config is null on failure. */
fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}
