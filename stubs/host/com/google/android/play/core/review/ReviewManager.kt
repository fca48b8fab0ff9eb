// Stand-in for Play Core's com.google.android.play.core.review.ReviewManager: the in-app review
// flow completes and nothing is shown.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.gms.tasks.Task

/** Google Play's in-app review. */
class ReviewManager internal constructor() {

    /** The token the review form needs. */
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    /** Ends when the form is done; like Play, it does not say whether it was shown. */
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task(null)
}
