// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo.
package com.google.android.play.core.review

/** The token of one review flow, from [ReviewManager.requestReviewFlow]. */
class ReviewInfo internal constructor()
