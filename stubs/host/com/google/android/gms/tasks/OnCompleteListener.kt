// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener.
package com.google.android.gms.tasks

/** Told when a [Task] completes. */
fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
