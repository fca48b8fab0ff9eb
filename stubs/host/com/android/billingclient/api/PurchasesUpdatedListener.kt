// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener.
package com.android.billingclient.api

/** Hears purchase updates; the stand-in makes none, so it is never called. */
fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

/** A purchase as Play reports it; the stand-in makes none. */
class Purchase
