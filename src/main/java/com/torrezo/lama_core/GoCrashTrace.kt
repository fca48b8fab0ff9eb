package com.torrezo.lama_core

/** A Go crash trace recorded for [process] at [at]. */
data class GoCrashTrace(
    val process: String,
    val at: Long,
    val print: String?,
    val text: String,
)
