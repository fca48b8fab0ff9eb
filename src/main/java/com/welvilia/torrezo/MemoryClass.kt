package com.welvilia.torrezo

import com.torrezo.lama_core.MemoryTier
import java.util.Locale

/** The device_env memoryClass answer: the core's [MemoryTier] of the device and what it rests on. */
object MemoryClass {
    /** `{class: small|medium|large, totalMem, lowRam}`, from ActivityManager's figures. */
    fun answer(totalMem: Long, lowRam: Boolean): Map<String, Any?> = mapOf(
        "class" to MemoryTier.of(totalMem, lowRam).name.lowercase(Locale.ROOT),
        "totalMem" to totalMem,
        "lowRam" to lowRam,
    )
}
