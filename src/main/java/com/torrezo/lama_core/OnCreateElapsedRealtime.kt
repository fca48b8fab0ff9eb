/*
 * Exposes the elapsed-realtime clock as a Long function for internal callers.
 */
package com.torrezo.lama_core

import android.os.SystemClock

internal object OnCreateElapsedRealtime : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
