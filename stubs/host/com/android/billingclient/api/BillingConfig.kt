// Stand-in for Google Play Billing's com.android.billingclient.api.BillingConfig.
package com.android.billingclient.api

/** The user's billing config: the Play storefront country, ISO 3166-1 alpha-2. */
class BillingConfig internal constructor(val countryCode: String)
