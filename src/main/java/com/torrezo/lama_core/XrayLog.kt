package com.torrezo.lama_core

import org.json.JSONException
import org.json.JSONObject

/**
 * Полное молчание ядра: выключает журнал доступа, журнал ошибок и dnsLog в конфигурации.
 */
object XrayLog {
	@Throws(JSONException::class)
	fun silence(root: JSONObject) {
		// This replaces any existing "log" object whole, so its other settings are dropped.
		root.put("log", JSONObject().put("access", "none").put("loglevel", "none").put("dnsLog", false))
	}
}
