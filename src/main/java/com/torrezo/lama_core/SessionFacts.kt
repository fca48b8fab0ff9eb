package com.torrezo.lama_core

/**
 * Facts about the current session; [entries] flattens them into status map
 * entries.
 */
internal data class SessionFacts(
  val phase: String? = null,
  val desired: Boolean? = null,
  val session: Long? = null,
  val outcome: String? = null,
  val retryInMs: Long? = null,
) {
  /**
   * Null facts stay as null-valued entries, so the map always holds all five keys.
   */
  fun entries(): Map<String, Any?> = mapOf(
    "phase" to phase,
    "desired" to desired,
    "session" to session,
    "outcome" to outcome,
    "retryInMs" to retryInMs,
  )
}
