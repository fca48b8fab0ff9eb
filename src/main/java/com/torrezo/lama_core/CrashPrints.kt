package com.torrezo.lama_core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import libcore.Libcore

/** Recording side of [CrashPrint]: reads the cause out of the platform's own exit
 *  records where they're readable, otherwise out of records our handlers wrote themselves. */
object CrashPrints {

    // Prefixes the JVM summary so whatever else the app stores in a process's state
    // summary isn't mistaken for a print.
    private const val SUMMARY_PREFIX = "jvm:"

    @Volatile private var installed = false
    @Volatile private var goCrashesKept = false

    /** Records the print of an uncaught throwable into the state summary (API 30+), or
     *  into a file the app keeps (below). Runs once per process. */
    @Synchronized
    fun install(context: Context, process: String) {
        // A second install would take our own handler as the previous default and wrap it again.
        if (installed) return
        installed = true
        // The handler lives for the whole process, so it keeps the application context rather than
        // the one passed in.
        val app = context.applicationContext
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(
                Thread.getDefaultUncaughtExceptionHandler(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ({ print ->
                    app.getSystemService(ActivityManager::class.java)
                        ?.setProcessStateSummary("$SUMMARY_PREFIX$print".toByteArray(Charsets.UTF_8))
                }) else ({ print -> files(app).recordJvm(process, print) }),
            ),
        )
    }

    /** Has the linked Go runtime write its crash output, and its stderr, to files the
     *  app keeps. Runs once per process; failures are ignored. */
    @Synchronized
    fun keepGoCrashes(context: Context, process: String) {
        if (goCrashesKept) return
        // Set before the attempt, so a failure is not retried in this process.
        goCrashesKept = true
        runCatching {
            val crash = files(context).goCrashFile(process)
            Libcore.setCrashFile(crash.absolutePath)
            // Runs after the crash file is already set, so a failure here is ignored on its own.
            runCatching { Libcore.setStderrFile(CrashFiles.stderrFileOf(crash).absolutePath) }
        }
    }

    /** The print of a previous process's exit. Each exit is read only once; its result,
     *  or the lack of one, is remembered in the exit marks and returned on later calls. */
    fun ofExit(context: Context, exit: ApplicationExitInfo): String? =
        ExitPrintMarks(File(context.filesDir, "crash-prints/exit-marks"))
            .printOnce("${exit.pid}-${exit.timestamp}") { printOf(exit) }

    /**
     * Any exception while reading the evidence yields null, which ofExit then remembers as no
     * print.
     */
    private fun printOf(exit: ApplicationExitInfo): String? = runCatching {
        when (exit.reason) {
            // Falls back to the exit signal when there is no trace, or when the tombstone yields
            // no print.
            ApplicationExitInfo.REASON_CRASH_NATIVE ->
                exit.traceInputStream
                    ?.use { CrashTraces.tombstonePrint(it) }
                    ?: CrashPrint.ofSignal(exit.status)

            // Only a summary that carries the prefix written by install counts.
            ApplicationExitInfo.REASON_CRASH -> exit.processStateSummary
                ?.toString(Charsets.UTF_8)
                ?.takeIf { it.startsWith(SUMMARY_PREFIX) }
                ?.removePrefix(SUMMARY_PREFIX)
                ?.takeIf { isPrint(it) } // a summary that isn't shaped like a print yields none
            ApplicationExitInfo.REASON_ANR ->
                exit.traceInputStream?.use { CrashTraces.anrPrint(it) }
            else -> null
        }
    }.getOrNull()

    fun pending(context: Context): List<KeptCrash> = files(context).pending()

    fun forget(context: Context, ids: Collection<String>) = files(context).forget(ids)

    fun lastGoCrashTraces(context: Context): List<GoCrashTrace> =
        files(context).lastTraces()

    /** The process a crash's file belongs to: `vpn` for the `:vpn` process, else `main`. */
    fun processOf(processName: String?): String? = when {
        // A null process name gives no process.
        processName == null -> null
        processName.endsWith(":vpn") -> "vpn"
        else -> "main"
    }

    /** A shape check only: twelve lowercase hex digits. */
    internal fun isPrint(text: String): Boolean =
        text.length == 12 && text.all { it in '0'..'9' || it in 'a'..'f' }

    private fun files(context: Context) =
        CrashFiles(File(context.filesDir, "crash-prints"))
}
