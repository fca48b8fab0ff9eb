/*
 * Checks ServerAddresses and NodeResolution on one config with vless vnext entries, trojan
 * servers, a socks address and a freedom outbound that has none. resolveIn rewrites names inside
 * the JSONObject in place. It logs through the callback and returns how many distinct names stayed
 * unresolved. NodeResolution.of counts the addresses that are not IP literals. The strict variant
 * throws while any name stays unresolved, and the lenient one returns text it cannot parse
 * unchanged.
 */
package com.torrezo.lama_core

import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server names in a config resolved through the core's resolver, and what is left to dial. */
@RunWith(RobolectricTestRunner::class)
class ServerAddressesTest {
    // "[bad" fails in the JVM's resolver before any lookup.
    private val cfg = """{"outbounds":[
        {"protocol":"vless","settings":{"vnext":[{"address":"localhost"},{"address":"localhost"},{"address":"[bad"}]}},
        {"protocol":"trojan","settings":{"servers":[{"address":"127.0.0.1"},{"address":"::1"},{"address":""}]}},
        {"protocol":"socks","settings":{"address":"localhost"}},
        {"protocol":"freedom"}]}"""

    @Test
    fun resolveInCountsDistinctUnansweredNames() {
        val root = JSONObject(cfg)
        val lines = mutableListOf<String>()
        // Total counts the six non-empty addresses, and the four unresolved ones are the three
        // localhost entries and "[bad"; the empty trojan address counts in neither.
        assertEquals(NodeResolution(unresolved = 4, total = 6), NodeResolution.of(root))
        // localhost and "[bad" are the two distinct names; localhost resolves, so one name stays
        // unanswered.
        assertEquals(1, ServerAddresses.resolveIn(root, ServerAddresses.forConnect) { lines += it })
        assertEquals(listOf("resolved 1 of 2 server names"), lines)
        val addresses = ServerAddresses.serverNodes(root).map { it.optString("address") }
        val lo = InetAddress.getByName("localhost").hostAddress
        assertEquals(listOf(lo, lo, "[bad", "", "127.0.0.1", "::1", "", "", lo), addresses)
        assertEquals(NodeResolution(unresolved = 1, total = 6), NodeResolution.of(root))
        // "[bad" still cannot be resolved, so the strict variant throws instead of returning a
        // config.
        assertThrows(ServerAddresses.UnresolvedServerException::class.java) {
            ServerAddresses.resolvedConfigStrict(cfg, ServerAddresses.forReconnect)
        }
        val ok = cfg.replace("[bad", "localhost")
        // With every name resolvable, no localhost text remains in the result.
        assertFalse(ServerAddresses.resolvedConfigStrict(ok, ServerAddresses.direct).contains("localhost"))
        assertEquals("not json", ServerAddresses.resolvedConfig("not json", ServerAddresses.bypassTunnel))
    }

    @Test
    fun nothingToDialOnlyWhenEveryNodeIsAName() {
        // A single node that is a name leaves nothing to dial, while a config with no nodes is not
        // counted as nothing to dial.
        assertTrue(NodeResolution.of(JSONObject("""{"outbounds":[{"settings":{"address":"a.example"}}]}""")).nothingToDial)
        assertFalse(NodeResolution.of(JSONObject("{}")).nothingToDial)
        // A three-part dotted form is not accepted as an IP literal.
        assertEquals(
            listOf(true, true, false, false),
            listOf("10.1.2.3", "fe80::1", "a.example", "1.2.3").map(ServerAddresses::isIpLiteral),
        )
    }
}
