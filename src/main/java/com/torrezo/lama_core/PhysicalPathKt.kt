package com.torrezo.lama_core

import android.net.NetworkCapabilities

internal fun physicalRank(caps: NetworkCapabilities): Int {
    // Validation outweighs transport: validated cellular scores 11, unvalidated ethernet only 3.
    val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0
    val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
        else -> 0
    }
    return validated + transport
}
