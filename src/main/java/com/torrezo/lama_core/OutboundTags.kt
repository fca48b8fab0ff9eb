package com.torrezo.lama_core

import org.json.JSONObject

/**
 * The outbound tags of a config: the ones that carry traffic through a
 * server and the local outbounds (freedom, blackhole, dns) beside them.
 */
data class OutboundTags(val viaServer: List<String>, val local: List<String>) {
    companion object {
        private val PROXY_PROTOCOLS =
            setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria", "wireguard", "socks", "http")
        private val LOCAL_PROTOCOLS = setOf("freedom", "blackhole", "dns")

        fun of(cfgJson: String, fallback: String): OutboundTags = try {
            val outbounds = JSONObject(cfgJson).optJSONArray("outbounds")
            val proxies = mutableListOf<String>()
            val local = mutableListOf<String>()
            // Collected over all outbounds, so a dialerProxy may name a tag that comes before or
            // after it.
            val chained = mutableSetOf<String>()
            if (outbounds != null) for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue
                // A dialerProxy means the outbound rides on top of another one;
                // that other tag is left out of the local list.
                outbound.optJSONObject("streamSettings")
                    ?.optJSONObject("sockopt")
                    ?.optString("dialerProxy")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { dialerProxy -> chained += dialerProxy }
                // The dialerProxy is recorded before this check, so an untagged outbound still
                // marks its target.
                val tag = outbound.optString("tag").takeIf { it.isNotEmpty() } ?: continue
                // Other protocols land in neither list.
                when (outbound.optString("protocol")) {
                    in PROXY_PROTOCOLS -> proxies += tag
                    in LOCAL_PROTOCOLS -> local += tag
                    else -> {}
                }
            }
            // A config with no recognizable proxy outbound falls back to the given tag.
            if (proxies.isEmpty()) {
                OutboundTags(viaServer = listOf(fallback), local = emptyList())
            } else {
                OutboundTags(
                    viaServer = proxies,
                    local = local.filterNot { it in chained },
                )
            }
        } catch (_: Exception) {
            // Unparsable JSON ends the same way as a config without proxies.
            OutboundTags(viaServer = listOf(fallback), local = emptyList())
        }
    }
}
