/*
 * Defines the binder contract by hand: interface descriptors, the bind action, transaction codes
 * and a fixed status encoding. writeStatus flattens a status map into a Parcel and readStatus
 * rebuilds it, so both must walk the same keys in the same order, with flagCode and flagOf
 * encoding the nullable desired flag.
 */
package com.torrezo.lama_core

import android.os.IBinder
import android.os.Parcel

/**
 * The binder contract between the core service and its clients.
 */
object SessionLink {
    const val DESCRIPTOR = "com.torrezo.lama_core.Session"
    const val LISTENER_DESCRIPTOR = "com.torrezo.lama_core.SessionListener"

    const val ACTION_BIND = "com.torrezo.lama_core.SESSION"

    /**
     * Service and listener codes reuse the same numbers, so a code only has meaning together with
     * the binder it is sent to.
     */
    const val SUBSCRIBE = IBinder.FIRST_CALL_TRANSACTION // 1
    const val TRAFFIC = IBinder.FIRST_CALL_TRANSACTION + 1 // 2
    const val SELECT_OUTBOUND = IBinder.FIRST_CALL_TRANSACTION + 2 // 3
    const val ON_STATUS = IBinder.FIRST_CALL_TRANSACTION // 1
    const val ON_LOG = IBinder.FIRST_CALL_TRANSACTION + 1 // 2
    const val ON_APP_DOOR = IBinder.FIRST_CALL_TRANSACTION + 2 // 3
    const val FORGET = IBinder.FIRST_CALL_TRANSACTION + 3 // 4
    const val SET_DEADLINE = IBinder.FIRST_CALL_TRANSACTION + 4 // 5

    // The order of these keys is part of the wire format.
    private val STATUS_TEXTS = listOf(
        "state", "message", "kind", "serverTag", "phase", "outcome",
    )
    private val STATUS_NUMBERS = listOf("connectedAtMs", "session", "retryInMs")

    fun writeStatus(parcel: Parcel, status: Map<String, Any?>) {
        // A missing key writes null, and a value of another type makes the cast throw.
        for (key in STATUS_TEXTS) parcel.writeString(status[key] as String?)
        // Each number is a presence int then a long, so null survives: a null retryInMs is written
        // as 0 and 0L and read back as null.
        for (key in STATUS_NUMBERS) {
            val value = status[key] as Long?
            parcel.writeInt(if (value != null) 1 else 0)
            parcel.writeLong(value ?: 0)
        }
        parcel.writeInt(flagCode(status["desired"] as Boolean?))
    }

    fun readStatus(parcel: Parcel): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>()
        for (key in STATUS_TEXTS) out[key] = parcel.readString()
        for (key in STATUS_NUMBERS) {
            val present = parcel.readInt() == 1
            val read = parcel.readLong()
            out[key] = if (present) read else null
        }
        out["desired"] = flagOf(parcel.readInt())
        return out
    }

    fun flagCode(value: Boolean?): Int = when (value) {
        null -> -1
        false -> 0
        else -> 1
    }

    /**
     * Any code but 0 or 1, including the -1 written for null, reads as null.
     */
    fun flagOf(code: Int): Boolean? = when (code) {
        0 -> false
        1 -> true
        else -> null
    }
}
