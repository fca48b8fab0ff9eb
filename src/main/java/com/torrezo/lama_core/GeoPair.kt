package com.torrezo.lama_core

import java.io.File

/// One installed geo set: its directory and manifest.
class GeoPair(val dir: File, val manifest: GeoManifest) {
	/**
	 * This only builds the path inside the set; the file may not exist.
	 */
	fun file(which: GeoFile) = File(dir, which.fileName)
}
