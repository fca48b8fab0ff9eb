package com.torrezo.lama_core

import android.content.Context

import java.io.File

import libcore.Libcore

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns server NAMES into IPs, through Libcore's resolver.
 */
internal object ServerAddresses {

    /** Default budget for a lookup, in milliseconds. */
    private const val LOOKUP_TIMEOUT_MS = 5000

    /**
     * A lookup policy for Libcore's resolver: whether the system's own
     * resolver may be used, whether the network is asked first, and
     * whether every provenance line is logged.
     */
    class Resolver(
        private val allowSystem: Boolean,
        private val networkFirst: Boolean,
        /** Passed on to [report]. Off by default. */
        private val reportAlways: Boolean = false,
    ) {
        /** The IP [host] resolves to, or null when the lookup throws.
         *  [timeoutMs] bounds the lookup. */
        fun resolve(host: String, timeoutMs: Int = LOOKUP_TIMEOUT_MS): String? =
            try {
                // Runs before every lookup but only acts once; the cache is in place before
                // Libcore's first query.
                applyCache()
                Libcore.resolveServer(host, timeoutMs, allowSystem, networkFirst)
            } catch (e: Exception) {
                null
            } finally {
                // In finally, so a lookup that throws still logs where answers came from.
                report(reportAlways)
            }

        /** [hosts] resolved together, absent the ones that did not answer;
         *  empty when the lookup throws. */
        fun resolveAll(hosts: Collection<String>): Map<String, String> {
            // No hosts means no cache hand-off, no Libcore call and no report line.
            if (hosts.isEmpty()) return emptyMap()
            return try {
                applyCache()
                val body = JSONObject(
                    Libcore.resolveServers(
                        JSONArray(hosts).toString(), LOOKUP_TIMEOUT_MS, allowSystem, networkFirst))
                // Names missing from the reply are simply absent, which resolveIn counts as
                // unresolved.
                body.keys().asSequence().associateWith { body.getString(it) }
            } catch (e: Exception) {
                emptyMap()
            } finally {
                report(reportAlways)
            }
        }
    }

    /** For connecting: the system resolver is allowed, every lookup reported. */
    val forConnect: Resolver = Resolver(allowSystem = true, networkFirst = false, reportAlways = true)

    /** For reconnecting: the network is asked first, the system resolver
     *  is not used; every lookup reported. */
    val forReconnect: Resolver = Resolver(allowSystem = false, networkFirst = true, reportAlways = true)

    /** The resolver for a probe: [bypassTunnel] while the tunnel is up,
     *  [direct] otherwise. */
    fun forProbe(tunnelUp: Boolean): Resolver = if (tunnelUp) bypassTunnel else direct

    /** For lookups with no tunnel up: the system resolver is allowed. */
    val direct: Resolver = Resolver(allowSystem = true, networkFirst = false)

    /** For lookups while the tunnel is up: the system resolver is not used. */
    val bypassTunnel: Resolver = Resolver(allowSystem = false, networkFirst = false)

    @Volatile private var cacheFiles: Pair<File, File>? = null
    /**
     * Volatile so applyCache can skip the lock once this is true.
     */
    @Volatile private var cacheApplied = false

    /**
     * Picks [owner]'s cache file and the other owner's, inside the app's
     * no-backup area. The first call wins.
     */
    fun useCacheIn(context: Context, owner: CacheOwner) {
        if (cacheFiles != null) return
        val mine = File(context.noBackupFilesDir, owner.file)
        // With two owners this is the single other one: SERVICE pairs with PROBES and PROBES with
        // SERVICE.
        val other = CacheOwner.entries.first { it != owner }
        cacheFiles = mine to File(context.noBackupFilesDir, other.file)
    }

    /**
     * Hands the cache files to Libcore before its first lookup, once.
     */
    private fun applyCache() {
        if (cacheApplied) return
        synchronized(this) {
            if (cacheApplied) return
            // Without chosen files this returns before setting the flag, so a later lookup retries
            // after useCacheIn.
            val (mine, other) = cacheFiles ?: return
            ResolverCacheFiles.takeIn(mine, other)
            Libcore.setResolverCache(mine.path)
            cacheApplied = true
        }
    }

    /**
     * Logs where Libcore's recent answers came from; nothing when there is
     * nothing to say or the call throws.
     */
    private fun report(always: Boolean) {
        val sources = try {
            // Throwable is caught because report runs in a finally block, and a throw there would
            // replace the lookup's result.
            Libcore.resolverSources(!always)
        } catch (t: Throwable) {
            ""
        }
        if (sources.isNotEmpty()) {
            LamaCoreEvents.postLog("resolver: $sources")
        }
    }

    /** Rewrites the config's server names as addresses and says how many
     *  it could NOT. */
    fun resolveIn(
        root: JSONObject,
        resolver: Resolver,
        log: (String) -> Unit = {},
    ): Int {
        // Missing, empty and IP-literal addresses are left out, so only names reach the resolver.
        val nodes = serverNodes(root).filter {
            val address = it.optString("address", "")
            address.isNotEmpty() && !isIpLiteral(address)
        }
        if (nodes.isEmpty()) return 0

        // Each name once.
        val names = nodes.map { it.getString("address") }.toSet()
        // One call for all names.
        val resolved = resolver.resolveAll(names)
        for (node in nodes) {
            // Every node sharing a name gets the same answer; nodes whose name did not answer keep
            // the name.
            resolved[node.getString("address")]?.let { node.put("address", it) }
        }
        // Counts distinct names, not nodes: three nodes with one unanswered name give 1.
        val unresolved = names.count { it !in resolved }
        log(
            "resolved ${names.size - unresolved} of ${names.size} server names",
        )
        return unresolved
    }

    /** [raw] with the names that answered resolved; [raw] untouched when
     *  it does not parse or the rewrite throws. */
    fun resolvedConfig(raw: String, resolver: Resolver): String =
        try {
            val root = JSONObject(raw)
            resolveIn(root, resolver)
            root.toString()
        } catch (e: Exception) {
            raw
        }

    /** Like [resolvedConfig], but throws [UnresolvedServerException] when
     *  any name did not resolve. */
    fun resolvedConfigStrict(raw: String, resolver: Resolver): String {
        // Unlike resolvedConfig, a parse failure propagates here instead of returning raw.
        val root = JSONObject(raw)
        if (resolveIn(root, resolver) > 0) throw UnresolvedServerException()
        return root.toString()
    }

    fun isIpLiteral(s: String): Boolean {
        val ipv4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
        return ipv4.matches(s) || s.contains(":")
    }

    internal fun serverNodes(root: JSONObject): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val outbounds = root.optJSONArray("outbounds") ?: return result
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val settings = outbound.optJSONObject("settings") ?: continue
            // Both array forms: vnext[] and servers[].
            for (key in listOf("vnext", "servers")) {
                val array = settings.optJSONArray(key) ?: continue
                for (j in 0 until array.length()) {
                    // continue skips array entries that are not objects.
                    result.add(array.optJSONObject(j) ?: continue)
                }
            }
            // The settings object itself, for outbounds that keep the
            // address there.
            result.add(settings)
        }
        return result
    }

    /** One cache file per owner. */
    enum class CacheOwner(val file: String) {
        SERVICE("server-addresses.json"),
        PROBES("server-addresses-probes.json"),
    }

    /** Thrown when a server name did not resolve. */
    class UnresolvedServerException : Exception("server name did not resolve outside the tunnel")
}
