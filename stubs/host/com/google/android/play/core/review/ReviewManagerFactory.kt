// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory.
package com.google.android.play.core.review

import android.content.Context

/** Makes the [ReviewManager]. */
object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
