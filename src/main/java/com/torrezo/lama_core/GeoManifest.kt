/*
 * Round-trips a set's metadata through JSON: toJson writes both maps as nested objects and
 * fromJson reads them back, keyed by GeoFile file names.
 */
package com.torrezo.lama_core

import org.json.JSONObject

/// Describes an installed geo set: its mode, origin, confirmation time and
/// per-file digests and Last-Modified values.
data class GeoManifest(
	val mode: String,
	val origin: String,
	val confirmedAt: Long,
	val sha256: Map<String, String>,
	val lastModified: Map<String, String>,
) {
	/**
	 * Null when the manifest records no digest for that file.
	 */
	fun sha(file: GeoFile): String? = sha256[file.fileName]

	fun toJson(): String = JSONObject()
		.put("mode", mode)
		.put("origin", origin)
		.put("confirmedAt", confirmedAt)
		.put("sha256", JSONObject(sha256))
		.put("lastModified", JSONObject(lastModified))
		.toString()

	companion object {
		// Malformed text, or a missing or mistyped mode, origin or confirmedAt, yields null;
		// absent maps become empty.
		fun fromJson(text: String): GeoManifest? = try {
			val json = JSONObject(text)
			GeoManifest(
				mode = json.getString("mode"),
				origin = json.getString("origin"),
				confirmedAt = json.getLong("confirmedAt"),
				sha256 = json.optJSONObject("sha256").strings(),
				lastModified = json.optJSONObject("lastModified").strings(),
			)
		} catch (_: Exception) {
			null
		}

		private fun JSONObject?.strings(): Map<String, String> {
			val json = this ?: return emptyMap()
			return json.keys().asSequence().associateWith { json.getString(it) }
		}
	}
}
