/*
 * Finds the device's non-VPN networks that have internet capability, takes the highest-scoring one
 * from physicalRank as the current path and reports it by its network handle. bindSocket later
 * looks that handle up again among the same kind of networks. Both methods query the system afresh
 * on each call and share no state. Failures come back as 0 or false.
 */
package com.torrezo.lama_core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor

import libcore.PathBinder

/** Resolves the device's physical network path and binds helper sockets to it. */
class PhysicalPath(context: Context) : PathBinder {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun physicalNetworks(): List<Pair<Network, NetworkCapabilities>> =
        cm.allNetworks.mapNotNull { network ->
            cm.getNetworkCapabilities(network)
                ?.takeIf {
                    // NOT_VPN leaves out the VPN's own network, so only physical networks are
                    // candidates.
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
                ?.let { network to it }
        }

    override fun currentPath(): Long = try {
        physicalNetworks()
            .maxByOrNull { (_, caps) -> physicalRank(caps) }
            ?.first
            ?.networkHandle ?: 0
    } catch (_: RuntimeException) {
        0
    }

    override fun bindSocket(fd: Long, path: Long): Boolean {
        return try {
            val network = physicalNetworks()
                .firstOrNull { (network, _) -> network.networkHandle == path }
                ?.first ?: return false
            // fromFd duplicates the descriptor; use{} closes the duplicate once bound.
            ParcelFileDescriptor.fromFd(fd.toInt()).use { network.bindSocket(it.fileDescriptor) }
            true
        } catch (_: Exception) {
            false
        }
    }
}

internal fun physicalRank(caps: NetworkCapabilities): Int {
    // Validation outweighs transport: validated cellular scores 11, while unvalidated Ethernet
    // scores only 3.
    val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0
    val transport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
        else -> 0
    }
    return validated + transport
}
