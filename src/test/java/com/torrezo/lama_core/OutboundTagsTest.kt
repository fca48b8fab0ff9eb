/*
 * Checks how OutboundTags.of splits an outbound config's tags into server-bound and local lists.
 * When it finds no server-bound tag, or the text is not JSON, it falls back to the given tag as
 * the only proxy with no locals.
 */
package com.torrezo.lama_core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Which outbound tags ride a server and which are local. */
class OutboundTagsTest {
    @Test
    fun proxiesLocalsChainsAndFallback() {
        val cfg = """{"outbounds":[
            {"tag":"proxy","protocol":"vless","streamSettings":{"sockopt":{"dialerProxy":"frag"}}},
            {"tag":"direct","protocol":"freedom"},
            {"tag":"frag","protocol":"freedom"},
            {"protocol":"trojan","streamSettings":{"sockopt":{"dialerProxy":"block"}}},
            {"tag":"block","protocol":"blackhole"},
            {"tag":"dns-out","protocol":"dns"},
            {"tag":"ss","protocol":"shadowsocks"},
            {"tag":"odd","protocol":"loopback"}]}"""
        // Order follows the config. The untagged trojan, blackhole, loopback and the dialerProxy
        // target frag land in neither list.
        assertEquals(OutboundTags(listOf("proxy", "ss"), listOf("direct", "dns-out")), OutboundTags.of(cfg, "fb"))
        val fallback = OutboundTags(listOf("fb"), emptyList())
        assertEquals(fallback, OutboundTags.of("""{"outbounds":[{"tag":"direct","protocol":"freedom"}]}""", "fb"))
        assertEquals(fallback, OutboundTags.of("{}", "fb"))
        assertEquals(fallback, OutboundTags.of("not json", "fb"))
    }
}
