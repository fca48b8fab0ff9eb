/*
 * Supplies the elapsed-realtime clock in milliseconds as a Long function.
 */
package com.torrezo.lama_core

import android.os.SystemClock

private object StartBookElapsedRealtime : () -> Long {
    override fun invoke() = SystemClock.elapsedRealtime()
}
