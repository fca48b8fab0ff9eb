package com.torrezo.lama_core

/**
 * Решение по «ядро запущено, а трафика нет»: пока тишина не вышла за порог — продолжаем
 * проверять, после порога — перезапускаем ядро.
 */
object TrafficCheck {
	/** Предел тишины, после которого ядро перезапускается. */
	const val RESTART_AFTER_MS = 30_000L

	/** KEEP_PROBING — продолжать проверки; RESTART_CORE — перезапустить ядро. */
	enum class Verdict { KEEP_PROBING, RESTART_CORE }

	/**
	 * Exactly 30 000 ms of silence already restarts the core, while 29 999 ms keeps probing.
	 */
	fun verdict(silentForMs: Long): Verdict =
		if (silentForMs >= RESTART_AFTER_MS) Verdict.RESTART_CORE else Verdict.KEEP_PROBING
}
