package com.torrezo.lama_core

internal enum class MemoryTier {
  SMALL,
  MEDIUM,
  LARGE;

  companion object {
    private const val GIB = 1024L * 1024 * 1024

    fun of(totalBytes: Long, lowRam: Boolean): MemoryTier = when {
      // The low-RAM flag always means SMALL; a non-positive total counts as unknown (LARGE).
      lowRam || totalBytes in 1..3 * GIB -> SMALL
      // Reached only above 3 GiB, so MEDIUM covers just over 3 up to 4 GiB.
      totalBytes in 1..4 * GIB -> MEDIUM
      else -> LARGE
    }

    /**
     * Anything thrown by memory() yields LARGE.
     */
    fun read(memory: () -> Pair<Long, Boolean>): MemoryTier = runCatching {
      val (totalBytes, lowRam) = memory()
      of(totalBytes, lowRam)
    }.getOrDefault(LARGE)
  }
}
