package com.torrezo.lama_core

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Tracks the OS's internet-capable, non-VPN networks, picks the best-ranked one
 * as the path and reports every change of it. */
class NetworkMonitor(context: Context, private val handler: Handler, private val listener: Listener) {
    interface Listener {
        /** The chosen path changed. */
        fun onPath(network: Network?, transport: String)
        /** The path held for [SETTLE_MS]. [moved]: a different network is now the
         *  path than at the previous settle. [transport]: "wifi"/"cellular"/
         *  "ethernet"/"other", flagged when not validated, "none" if offline. */
        fun onPathSettled(network: Network?, moved: Boolean, transport: String)
    }

    /**
     * Network callbacks (before API 26) read through this manager off the handler thread.
     */
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /** All live candidate networks with their latest caps, maintained on the handler thread. */
    private val networks = HashMap<Network, NetworkCapabilities>()
    /**
     * Currently reported path; null while no candidate is left.
     */
    private var path: Network? = null
    /** Path at the previous settle — drives [moved] detection. */
    private var settledPath: Network? = null
    /**
     * False until the first settle, so the first settle after start() never reports moved.
     */
    private var settledOnce = false
    /**
     * Volatile because stop() may run on another thread than the handler that checks this.
     */
    @Volatile private var running = false

    companion object {
        /** Delay after a path change before it is reported as settled. */
        const val SETTLE_MS = 300L

        /** Suffix flagging a network the OS has not validated. */
        private const val NOT_VALIDATED = " (not validated)"
        fun label(kind: String, validated: Boolean): String =
            if (validated) kind else "$kind$NOT_VALIDATED"

        /** The kind alone, for callers that must not parse their own labels apart. */
        fun kindOf(transport: String): String = transport.removeSuffix(NOT_VALIDATED)
    }
    private val settle = Runnable { onSettle() }

    // Run [body] on the handler thread: inline when already on it, else posted.
    // Skipped once stop() has cleared [running].
    private fun onHandler(body: () -> Unit) {
        // The check is made when the body runs, so work posted before stop() but run after it is
        // dropped.
        val guarded = Runnable { if (running) body() }
        // With the API 26+ registration callbacks already arrive on the handler looper and run
        // inline; older callbacks arrive elsewhere and are posted.
        if (Looper.myLooper() == handler.looper) guarded.run() else handler.post(guarded)
    }

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Caps are read at once on the callback thread. If the network is already gone and they
        // are null, it never enters the map.
        override fun onAvailable(network: Network) {
            // A network without capabilities is not a candidate.
            val caps = cm.getNetworkCapabilities(network) ?: return
            onHandler {
                networks[network] = caps
                choosePath()
            }
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            onHandler { networks[network] = caps; choosePath() }
        }
        override fun onLost(network: Network) {
            onHandler { networks.remove(network); choosePath() }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Set before registering so callbacks arriving right away pass the onHandler guard.
        running = true
        // Seed the candidate set with the current state: callbacks only fire on changes. Networks
        // lost while stopped are dropped first.
        onHandler {
            networks.clear()
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                // Same filter as the request below, so seeded entries match what callbacks would
                // deliver.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    networks[n] = caps
                }
            }
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // The Handler overload exists from API 26; before that, onHandler moves
        // the callbacks onto the handler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cm.registerNetworkCallback(req, callback, handler)
        } else {
            cm.registerNetworkCallback(req, callback)
        }
        // Report the initial path right away.
        onHandler {
            path = bestNetwork()
            listener.onPath(path, transportOf(path))
            handler.postDelayed(settle, SETTLE_MS)
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(settle)
        // Unregistering a callback that is not registered throws; this keeps stop() from throwing.
        try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) {}
    }

    private fun choosePath() {
        val chosen = bestNetwork()
        // Capability updates that keep the same path report nothing and leave the settle timer
        // running.
        if (chosen == path) return
        path = chosen
        listener.onPath(path, transportOf(path))
        // Every change restarts the timer. Changes at 0 and 200 ms give one settle at 500 ms, for
        // the later path.
        handler.removeCallbacks(settle)
        handler.postDelayed(settle, SETTLE_MS)
    }

    private fun bestNetwork(): Network? {
        // Highest rank among the candidates.
        val iter = networks.values.iterator()
        // No candidates means offline: null, reported as "none".
        if (!iter.hasNext()) return null
        var best = rank(iter.next())
        while (iter.hasNext()) {
            val r = rank(iter.next())
            if (best < r) best = r
        }
        // Stick with the current path on a tie; move only when another link ranks higher.
        path?.let { cur ->
            if (networks[cur]?.let(::rank) == best) return cur
        }
        // Ties without the current path fall to HashMap order. The map is non-empty here, so
        // first() always finds a match.
        return networks.entries.first { rank(it.value) == best }.key
    }

    private fun onSettle() {
        // After stop() a late settle is ignored.
        if (!running) return
        val cur = path
        // settledPath is never set to null. Settling wifi, then offline, then wifi again gives
        // moved=false; cellular instead gives true.
        val moved = settledOnce && cur != null && cur != settledPath
        settledOnce = true
        if (cur != null) settledPath = cur
        listener.onPathSettled(cur, moved, transportOf(cur))
    }

    private fun rank(caps: NetworkCapabilities): Int = physicalRank(caps)

    private fun transportOf(n: Network?): String {
        // "none" also when the path has no entry in the map.
        val caps = n?.let { networks[it] } ?: return "none"
        val kind = when {
            // Order decides for multi-transport networks: ethernet wins over wifi, wifi over
            // cellular.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        // Flag a link the OS has not validated.
        return label(kind, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }
}
