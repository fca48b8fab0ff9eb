package com.welvilia.torrezo.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds a pending subscription refresh until it is taken.
 */
object PushRefresh {
    private const val PREFS = "push_refresh"
    private const val KEY_PENDING = "pending"

    fun mark(context: Context) {
        prefs(context).edit().putBoolean(KEY_PENDING, true).apply()
    }

    /** Consumes the flag: true once per mark. */
    fun take(context: Context): Boolean {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_PENDING, false)) return false
        prefs.edit().remove(KEY_PENDING).apply()
        return true
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
