package com.torrezo.lama_core

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Keeps [s] when [known] lists it, otherwise replaces it with its h:<hex8> form. */
private fun safeTag(known: Set<String>, s: String): String = if (s in known) s else tagHash(s)

/**
 * Copy [record] with "trafficServer" and every "pings[].tag" that [known] does not list
 * replaced by h:<hex8(sha256(tag))>.
 */
fun withKnownTags(record: JSONObject, known: Set<String>): JSONObject {
    // Parsing the text form gives a separate object, so rewriting tags never changes the caller's
    // record.
    val out = JSONObject(record.toString())
    // Only a String value is replaced; a missing, null or non-string trafficServer is kept as it
    // is.
    when (val ts = out.opt("trafficServer")) {
        is String -> out.put("trafficServer", safeTag(known, ts))
    }
    out.optJSONArray("pings")?.let { pings ->
        for (i in 0 until pings.length()) {
            // Entries that are not objects are skipped and kept unchanged.
            val ping = pings.optJSONObject(i) ?: continue
            when (val tag = ping.opt("tag")) {
                is String -> ping.put("tag", safeTag(known, tag))
            }
        }
    }
    return out
}

private fun tagHash(tag: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(tag.toByteArray(Charsets.UTF_8))
    // The first 4 digest bytes become 8 lowercase hex digits; bytes 0x9f,0x01,0x00,0xab give
    // "h:9f0100ab".
    return "h:" + digest.take(4).joinToString("") { "%02x".format(it) }
}

/** Convert a parsed JSON value (JSONObject/JSONArray/primitives) into plain Kotlin collections. */
fun channelValue(value: Any?): Any? = when (value) {
    is JSONObject -> buildMap { value.keys().forEach { k -> put(k, channelValue(value.opt(k))) } }
    is JSONArray -> (0 until value.length()).map { channelValue(value.opt(it)) }
    // JSONObject.NULL becomes Kotlin null.
    JSONObject.NULL -> null
    else -> value
}
