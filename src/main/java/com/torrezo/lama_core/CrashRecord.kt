package com.torrezo.lama_core

/** One crash kept on the device by our own handlers. */
data class CrashRecord(
    val kind: String,
    val at: Long,
    val process: String,
    val print: String?,
    val frames: List<String> = emptyList(),
    val fatal: String? = null,
    val signal: String? = null,
    val sigcode: Int? = null,
)
