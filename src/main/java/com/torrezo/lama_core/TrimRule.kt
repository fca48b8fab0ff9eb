package com.torrezo.lama_core

import android.content.ComponentCallbacks2

/**
 * Правило сброса ядра под давлением памяти: на каких уровнях onTrimMemory сбрасывать
 * и как часто не чаще.
 */
object TrimRule {
	/**
	 * Other levels never reset. Within these, a gap of exactly 60 000 ms since the last reset
	 * allows another.
	 */
	private val PRESSURE = setOf(
		ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
		ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, ComponentCallbacks2.TRIM_MEMORY_MODERATE,
		ComponentCallbacks2.TRIM_MEMORY_COMPLETE,
	)

	/** не чаще раза в минуту */
	const val EVERY_MS = 60_000L

	// lastFreeAt = null — ещё не сбрасывали
	fun freeNow(level: Int, now: Long, lastFreeAt: Long?): Boolean =
		level in PRESSURE && (lastFreeAt == null || now - lastFreeAt >= EVERY_MS)
}
