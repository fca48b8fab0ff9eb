package com.torrezo.lama_core

/** A crash still kept on the device: its [record], and the [id] (its file's name) that forgets it. */
data class KeptCrash(val record: CrashRecord, val id: String)
