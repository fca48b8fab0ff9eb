package com.torrezo.lama_core

/**
 * Classifies a refused foreground-service start by the exception's simple class name.
 * An exception class with another name falls back to OTHER.
 */
object ForegroundRefusal {
    const val NOT_ALLOWED = "not_allowed"
    const val TYPE = "type"
    const val OTHER = "other"

    /**
     * Matching is by simple name string, not by type, and is exact. A subclass with another name
     * falls through to the suffix test or to OTHER.
     */
    fun of(e: Throwable): String = when (val name = e.javaClass.simpleName) {
        "ForegroundServiceStartNotAllowedException" -> NOT_ALLOWED
        // Any foreground-service-type exception, e.g. the missing and invalid type variants.
        else -> if (name.endsWith("ForegroundServiceTypeException")) TYPE else OTHER
    }
}
