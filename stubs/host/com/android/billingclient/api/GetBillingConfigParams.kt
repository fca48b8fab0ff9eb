// Stand-in for Google Play Billing's com.android.billingclient.api.GetBillingConfigParams.
package com.android.billingclient.api

/** The parameters of [BillingClient.getBillingConfigAsync]: none. */
class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
