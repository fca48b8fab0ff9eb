package com.torrezo.lama_core

/**
 * Records an uncaught exception through [keep], then hands it to the handler that was installed
 * before, if any.
 */
internal class CrashHandler(
    private val previous: Thread.UncaughtExceptionHandler?,
    private val keep: (String) -> Unit
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failing record must not keep the crash from reaching the previous handler.
        runCatching { keep(CrashPrint.ofThrowable(error)) }
        previous?.uncaughtException(thread, error)
    }
}
