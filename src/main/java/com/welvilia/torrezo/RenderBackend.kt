package com.welvilia.torrezo

import java.util.Locale

/** Which devices MainActivity starts on Flutter's Skia renderer instead of Impeller. */
object RenderBackend {
    /** Releases before Android 10 (API 29) lack the Vulkan drivers Impeller runs well on. */
    private const val MIN_IMPELLER_SDK = 29

    /** Hardware and board names of the Android emulators (goldfish: the old one, ranchu: QEMU 2). */
    private val EMULATORS = setOf("goldfish", "ranchu")

    /**
     * Skia for releases below [MIN_IMPELLER_SDK] and for emulators, recognised by [hardware] or
     * [board] naming one of [EMULATORS]; every other device keeps Impeller.
     */
    fun prefersSkia(sdk: Int, hardware: String, board: String): Boolean =
        sdk < MIN_IMPELLER_SDK ||
            hardware.lowercase(Locale.ROOT) in EMULATORS ||
            board.lowercase(Locale.ROOT) in EMULATORS
}
