/*
 * Maps an Android exit reason, its status and its description to a short cause label, or to null
 * for crashes and ANRs. The reason code decides first. When it is inconclusive, the lowercased
 * description is matched against the marker lists.
 */
package com.welvilia.torrezo

import android.app.ApplicationExitInfo
import java.util.Locale

/**
 * Код выхода с Android 11, переведённый в читаемую причину.
 */
object ExitCauses {
	private const val SIGABRT = 6

	// Маркеры, которые ищутся в описании причины выхода (в нижнем регистре).
	private val SWIPE_MARKERS = listOf(
		"remove task", "swipe", "recent", "clean", "clear",
	)
	private val BATTERY_MARKERS = listOf(
		"power", "battery", "hibernat", "freez", "doze", "standby", "idle", "sleep", "excessive", "restrict",
	)
	private val MEMORY_MARKERS = listOf(
		"memavailable", "watermark", "low mem", "lowmem", "low_mem",
		"memory", "lmk", "swap", "thrash", "pressure", "oom",
	)

	fun of(reason: Int, status: Int, description: String?): String? {
		// A null description becomes empty and matches no marker, so it ends in "other" or
		// "user_stop".
		val desc = (description ?: "").lowercase(Locale.ROOT)
		return when (reason) {
			// Only status 6 (SIGABRT) gives "core". Other signals fall back to the description.
			ApplicationExitInfo.REASON_SIGNALED -> if (status == SIGABRT) "core" else byDescription(desc)
			ApplicationExitInfo.REASON_USER_REQUESTED -> {
				if (SWIPE_MARKERS.any { it in desc }) "swiped" else "user_stop"
			}
			ApplicationExitInfo.REASON_LOW_MEMORY -> "memory"
			// Падения и ANR причиной не считаются.
			ApplicationExitInfo.REASON_CRASH,
			ApplicationExitInfo.REASON_CRASH_NATIVE,
			ApplicationExitInfo.REASON_ANR,
			-> null
			ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
			ApplicationExitInfo.REASON_FREEZER,
			-> "battery"
			else -> byDescription(desc)
		}
	}

	private fun byDescription(desc: String): String = when {
		// Order decides ties: swipe beats battery, and battery beats memory. For example, "idle
		// after low mem" gives "battery".
		SWIPE_MARKERS.any { it in desc } -> "swiped"
		BATTERY_MARKERS.any { it in desc } -> "battery"
		MEMORY_MARKERS.any { it in desc } -> "memory"
		else -> "other"
	}
}
