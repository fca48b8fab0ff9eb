package com.torrezo.lama_core

/**
 * State machine for retrying a failed start once with the embedded geo pair
 * when the downloaded pair looks at fault. It only decides; it never touches
 * the pair itself.
 */
class GeoStartFallback {
    private var inTrial = false

    /** [TRY_EMBEDDED]: retry once with the embedded pair;
     * [BACK_TO_DOWNLOADED]: the embedded retry failed too, go back to the
     * downloaded pair; [JUDGE]: no trial applies, judge the failure as usual. */
    enum class Step { TRY_EMBEDDED, BACK_TO_DOWNLOADED, JUDGE }

    /**
     * [onDownloadedPair] = the failed start used a downloaded pair.
     * Returns what the failed run means for the trial.
     */
    @Synchronized
    fun onStartFailed(message: String, onDownloadedPair: Boolean): Step {
        // Any failure during a trial ends it, whatever the message says.
        if (inTrial) {
            // The embedded retry failed as well, so the downloaded pair was
            // not the cause.
            inTrial = false
            return Step.BACK_TO_DOWNLOADED
        }
        // A trial starts only for a geo-related failure on a downloaded pair, so the embedded
        // retry happens at most once per trial.
        if (onDownloadedPair && FailureKind.geoRelated(message)) {
            inTrial = true
            return Step.TRY_EMBEDDED
        }
        return Step.JUDGE
    }

    /**
     * Called when the core is up. Returns whether THIS confirmation ends a
     * trial, and clears it.
     */
    @Synchronized
    fun onCoreUp(): Boolean {
        // This returns true only for the first core-up after TRY_EMBEDDED.
        val verdict = inTrial
        inTrial = false
        return verdict
    }

    /** Drops any pending trial. */
    @Synchronized
    fun reset() {
        inTrial = false
    }
}
