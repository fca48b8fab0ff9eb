package com.torrezo.lama_core

/**
 * Reports hits of the engine's session cap without spamming the diagnostic log.
 *
 * At most one line per [EVERY_MS] tells how often the cap was hit since the last line.
 */
class SessionCapLog(private val cap: Int, startTotal: Long, startAt: Long) {
  /**
   * Hits counted before construction are never reported.
   */
  private var told = startTotal
  private var lastLineAt: Long? = null
  private var since = startAt

  /** The line to log for `total` at time `now`, or null: no new hits, or the window is not due yet. */
  fun onTick(now: Long, total: Long): String? {
    if (total <= told) return null
    // The first line is due at once.
    val due = lastLineAt?.let { now - it >= EVERY_MS } ?: true
    // While not due, told stays put, so these hits are counted in the next line.
    if (!due) return null
    // With told 10, total 13, since 0 and now 90000, the line reads "hit 3 times in 90 s".
    val line =
      "hev: session cap $cap hit ${total - told} times in ${(now - since) / 1000} s"
    told = total
    since = now
    lastLineAt = now
    return line
  }

  companion object {
    // at most one line per minute
    const val EVERY_MS = 60_000L
  }
}
