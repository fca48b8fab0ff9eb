package com.torrezo.lama_core

internal class StatusBook(private val clock: () -> Long = { System.currentTimeMillis() }) {

	/** Последняя сообщённая карта статуса (state/message/kind/facts). */
	var last: Map<String, Any?>? = null
		private set

	/** Отметка первого «connected» текущей сессии; зануляется при уходе в отключение. */
	private var connectedAtMs: Long? = null

	/**
	 * Фиксирует смену статуса и возвращает карту полезной нагрузки; к ней всегда
	 * добавляются записи из [facts].
	 */
	fun status(
		state: String, message: String?, kind: String?, facts: SessionFacts = SessionFacts(),
	): Map<String, Any?> {
		// Only the first "connected" stamps the time, so repeated reports keep the session start.
		// Listed non-connected states clear it; any other state leaves it.
		when (state) {
			"connected" -> if (connectedAtMs == null) connectedAtMs = clock()
			"connecting", "disconnected", "error" -> connectedAtMs = null
		}
		// Fact entries are added last, so a fact sharing a key such as "state" overrides that
		// value.
		val payload = mapOf<String, Any?>(
			"state" to state,
			"message" to message,
			"kind" to kind,
			"connectedAtMs" to connectedAtMs,
		) + facts.entries()
		last = payload
		return payload
	}

	/** Дозаписывает тег выбранного сервера в последнюю полезную нагрузку. Null, если статус не «connected». */
	fun serverTag(tag: String?): Map<String, Any?>? {
		val current = last ?: return null
		// The tag is attached only while connected, so it never lands on a disconnected payload.
		if (current["state"] != "connected") return null
		val updated = current + ("serverTag" to tag)
		last = updated
		return updated
	}

	/** Сбрасывает последний статус и момент коннекта. */
	fun forget() {
		last = null
		connectedAtMs = null
	}
}
