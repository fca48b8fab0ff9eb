/*
 * Outcome of a geo refresh; FAILED is also reported when the refresh throws.
 */
package com.torrezo.lama_core

enum class GeoOutcome {
	APPLIED,
	UNCHANGED,
	FRESH,
	DEFERRED,
	FAILED,
}
