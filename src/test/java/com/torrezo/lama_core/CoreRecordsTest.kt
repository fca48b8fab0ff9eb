/*
 * Checks the two kinds of crash record that reach the Dart side. One is a Go trace found on disk.
 * The other is a JVM crash caught by the uncaught-exception handler the plugin installs. The JVM
 * case follows the print through the process state summary into an exit entry that
 * torrezo/process_exits reports.
 */
package com.torrezo.lama_core

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.torrezo.shadows.ShadowProcessStateSummary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

/** Crash records: Go traces the core wrote, and a JVM crash the installed handler recorded. */
@RunWith(RobolectricTestRunner::class)
class CoreRecordsTest {
    @Test
    fun goCrashTraces() = CoreHarness().use { h ->
        val trace = "panic: boom\n\ngoroutine 1 [running]:\nmain.crash()\n\t/src/main.go:10 +0x1d\n"
        // Writes the trace where the core's crash files live under filesDir, as process vpn.
        // goCrashTraces returns it with its text unchanged and a print computed from it.
        CrashFiles(File(h.app.filesDir, "crash-prints")).goCrashFile("vpn").writeText(trace)
        val traces = h.call("goCrashTraces").value as List<*>
        val t = traces.single() as Map<*, *>
        assertEquals(listOf("vpn", trace), listOf(t["process"], t["text"]))
        assertTrue("${t["print"]}", CrashPrints.isPrint(t["print"] as String))
    }

    @Test
    fun jvmCrashRecorded() = CoreHarness().use { h ->
        // The plugin installed the handler; an uncaught exception reaches it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val summary = ShadowProcessStateSummary.kept ?: error("no summary kept")
        // The kept summary is "jvm:" followed by the throwable's print.
        val print = String(summary).removePrefix("jvm:")
        assertTrue(print, CrashPrints.isPrint(print))
        // The system keeps the summary with the process's exit.
        val am = h.app.getSystemService(ActivityManager::class.java)
        // Registers a crash exit carrying that summary, as the system would keep after the process
        // dies.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis())
            .setProcessName(h.app.packageName).setPid(4242).setProcessStateSummary(summary).build())
        val recent = h.dart.call("torrezo/process_exits", "recent").await(5_000, h::pump).value as Map<*, *>
        // The exit is registered under the package name as its process name, yet the entry reports
        // process "main" along with the print taken from the summary.
        val exit = (recent["exits"] as List<*>).filterIsInstance<Map<*, *>>().single { it["kind"] == "crash" }
        assertEquals(listOf("crash", print, "main"), listOf(exit["kind"], exit["print"], exit["process"]))
    }
}
