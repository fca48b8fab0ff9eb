package com.welvilia.torrezo

import android.app.ApplicationExitInfo

/** The kind of a process exit the system reports (API 30+), as the process_exits channel names it. */
object ProcessExitKinds {
    const val CRASH = "crash"
    const val CRASH_NATIVE = "crash_native"
    const val ANR = "anr"
    const val KILLED = "killed"

    /** The kinds whose exit carries evidence CrashPrints.ofExit reads a print from. */
    val WITH_PRINT = setOf(CRASH, CRASH_NATIVE, ANR)

    /**
     * Crashes and ANRs by their own kind; the kills ExitCauses explains are [KILLED]. An exit of
     * the process's own will, a package change or an unknown reason has no kind (null).
     */
    fun kindOf(reason: Int): String? = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> CRASH
        ApplicationExitInfo.REASON_CRASH_NATIVE -> CRASH_NATIVE
        ApplicationExitInfo.REASON_ANR -> ANR
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_USER_REQUESTED,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_FREEZER,
        ApplicationExitInfo.REASON_OTHER,
        -> KILLED
        else -> null
    }
}
