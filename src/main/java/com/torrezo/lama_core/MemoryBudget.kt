package com.torrezo.lama_core

internal object MemoryBudget {

  // Memory limit and GC percent for each tier; LARGE gets no budget (null).
  private const val MIB = 1024L * 1024L

  fun of(tier: MemoryTier): Budget? =
    when (tier) {
      // Example: 64 * 1,048,576 = 67,108,864 bytes.
      MemoryTier.SMALL -> Budget(limitBytes = 64 * MIB, gcPercent = 50)
      MemoryTier.MEDIUM -> Budget(limitBytes = 96 * MIB, gcPercent = 75)
      MemoryTier.LARGE -> null
    }

  data class Budget(val limitBytes: Long, val gcPercent: Int)
}
