package com.welvilia.torrezo.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the ids of received pushes until they are taken for reporting.
 */
object PushReceived {
    private const val PREFS = "push_received"
    private const val KEY_PENDING = "pending"

    /** The most ids kept; the newest win. */
    const val MAX = 20

    private val uuid = Regex("")

    /** Categories stored beside an id; any other is dropped. */
    private val categories = setOf("service", "promo")

    @Synchronized
    fun add(context: Context, data: Map<String, String>) {
        val prefs = prefs(context)
        val updated = append(prefs.getString(KEY_PENDING, null), data[""], data["category"]) ?: return
        prefs.edit().putString(KEY_PENDING, updated).apply()
    }

    /** Returns the stored ids and clears them. */
    @Synchronized
    fun take(context: Context): List<Map<String, String?>> {
        val prefs = prefs(context)
        val stored = prefs.getString(KEY_PENDING, null) ?: return emptyList()
        prefs.edit().remove(KEY_PENDING).apply()
        return decode(stored)
    }

    /**
     * The stored lines with this id and its category appended, one a line, capped
     * to the newest [MAX]. Null when the id is missing, malformed or already held,
     * and the caller writes nothing.
     */
    fun append(stored: String?, raw: String?, category: String?): String? {
        if (raw == null) return null
        val id = raw.trim().lowercase()
        if (!uuid.matches(id)) return null
        val held = lines(stored)
        if (held.any { it.first == id }) return null
        val kept = category.takeIf { it in categories }.orEmpty()
        return (held + (id to kept)).takeLast(MAX).joinToString("\n") { (i, c) -> "$i $c".trim() }
    }

    /** One map per id, with its category, null when none was stored. */
    fun decode(stored: String): List<Map<String, String?>> =
        lines(stored).map { (id, category) ->
            mapOf("" to id, "category" to category.ifEmpty { null })
        }

    private fun lines(stored: String?): List<Pair<String, String>> = (stored ?: "")
        .split('\n')
        .map { it.trim().split(' ') }
        .filter { uuid.matches(it.first()) }
        .map { it.first() to it.getOrNull(1).orEmpty().takeIf { c -> c in categories }.orEmpty() }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
