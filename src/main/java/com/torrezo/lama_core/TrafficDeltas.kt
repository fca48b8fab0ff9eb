package com.torrezo.lama_core

/**
 * Скорость поверх накопительного счётчика ядра: разность между двумя опросами.
 * Если счётчик уменьшился (ядро поднято заново), прошлая база отбрасывается,
 * чтобы не получить отрицательную скорость.
 */
class TrafficDeltas {
	// [up, down] последнего опроса; null — сравнивать не с чем.
	private var previous: LongArray? = null

	// Сразу после рестарта ядра не с чем сравнивать — база сейчас будет другой.
	@Synchronized
	fun restart() {
		previous = null
	}

	/**
	 * [totals] — [up, down]. Возвращает и скорость, и итоги; null — когда [totals] нет.
	 */
	@Synchronized
	fun next(totals: LongArray?): Map<String, Long>? {
		var base = previous
		// A drop in either counter means the core restarted. The stale base is dropped so neither
		// delta goes negative.
		if (base != null && totals != null && (base[0] > totals[0] || base[1] > totals[1])) {
			base = null
		}
		// Null totals also clear the base, so the next poll starts over.
		previous = totals
		if (totals == null) return null
		// Without a base, speed is zero. For example, a first poll of [500, 900] gives up 0, down
		// 0.
		val from = base ?: totals
		return mapOf(
			"up" to totals[0] - from[0], "down" to totals[1] - from[1],
			"upTotal" to totals[0], "downTotal" to totals[1],
		)
	}
}
