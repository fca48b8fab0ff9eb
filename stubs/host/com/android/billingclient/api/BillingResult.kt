// Stand-in for Google Play Billing's com.android.billingclient.api.BillingResult.
package com.android.billingclient.api

/** The outcome of a billing call: a [BillingClient.BillingResponseCode]. */
class BillingResult internal constructor(val responseCode: Int)
