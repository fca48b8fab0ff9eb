package com.torrezo.lama_core

import org.json.JSONObject

/**
 * How many of the configured server nodes have a non-empty address, and how
 * many of those are not IP literals.
 */
data class NodeResolution(val unresolved: Int, val total: Int) {
    /** There are nodes and none of them has an IP literal address. */
    val nothingToDial: Boolean
        get() = total > 0 && unresolved == total

    companion object {
        fun of(root: JSONObject): NodeResolution {
            val nodes =
                ServerAddresses.serverNodes(root).map { it.optString("address", "") }.filter { it.isNotEmpty() }
            return NodeResolution(
                unresolved = nodes.count { !ServerAddresses.isIpLiteral(it) },
                total = nodes.size,
            )
        }
    }
}
