// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the stand-in hosts answer
// at once, so a task is complete (and successful) when made; its listeners run on the main
// looper, as gms runs them.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/** The completed outcome of a host call. */
class Task<TResult> internal constructor(val result: TResult) {

    /** Always true: no stand-in host call fails. */
    val isSuccessful: Boolean get() = true

    /** Runs [listener] with this task on the main looper. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
