/*
 * Result of a single fetch: a download with an optional lastModified value, or a failure with its
 * reason.
 */
package com.torrezo.lama_core

sealed class GeoFetch {
	class Downloaded(val lastModified: String?) : GeoFetch()
	class Failed(val reason: String) : GeoFetch()
}
