/*
 * The two geo files a set is copied or checked by, each with its file name and required codes.
 */
package com.torrezo.lama_core

enum class GeoFile(val fileName: String, val requiredCodes: Set<String>) {
	IP("geoip.dat", setOf("RU", "PRIVATE")),
	SITE("geosite.dat", setOf("CATEGORY-RU")),
}
