// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener.
package com.android.billingclient.api

/** Hears a billing connection's setup finish and the service disconnect. */
interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}
