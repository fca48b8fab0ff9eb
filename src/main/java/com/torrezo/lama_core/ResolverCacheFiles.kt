package com.torrezo.lama_core

import java.io.File

import org.json.JSONObject

/**
 * Merges resolver-cache files: conflicts resolve entry by entry toward the
 * more recent `learned` time, and entries only one side has are kept.
 */
object ResolverCacheFiles {
    private const val LEARNED = "learned"

    /**
     * Merge [other] into [own]. The merged result is written to a sibling
     * file and renamed over [own]; if the rename fails the sibling is
     * deleted and [own] is left as it was. [other] is not modified.
     */
    fun takeIn(own: File, other: File) {
        val incoming = read(other) ?: return
        // A missing or unparsable own file starts from empty, and is overwritten if anything is
        // adopted.
        val current = read(own) ?: JSONObject()
        // Nothing adopted means no write at all.
        val merged = merged(current, incoming) ?: return
        try {
            val tmp = File(own.parentFile, own.name + ".merge")
            tmp.writeText(merged.toString())
            if (!tmp.renameTo(own)) tmp.delete()
        } catch (_: Exception) {
            // The merge failed; [own] still holds whatever it held before.
        }
    }

    /**
     * Adopts the [incoming] entries whose `learned` is strictly newer than
     * the current one; ties keep the current side. Returns null when
     * nothing was adopted.
     */
    private fun merged(current: JSONObject, incoming: JSONObject): JSONObject? {
        var adopted = false
        val keys = incoming.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val theirs = incoming.optJSONObject(key) ?: continue
            // A missing learned counts as 0, so an incoming entry without it is never adopted,
            // even for a new key.
            val theirsLearned = theirs.optLong(LEARNED, 0)
            val ourLearned = current.optJSONObject(key)?.optLong(LEARNED, 0) ?: 0
            if (theirsLearned > ourLearned) {
                // current is changed in place and returned as the result.
                current.put(key, theirs)
                adopted = true
            }
        }
        return if (adopted) current else null
    }

    private fun read(file: File): JSONObject? = try {
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (_: Exception) {
        null
    }
}
