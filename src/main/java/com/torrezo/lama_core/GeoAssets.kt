package com.torrezo.lama_core

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/// The geo database Lama resolves to: the current downloaded set when one
/// exists, otherwise the bundled assets copied into files/geo.
object GeoAssets {
	// Versions the copy in files/geo through its .ver stamp.
	private const val VERSION = "202606302305"

	/**
	 * A single worker thread runs refreshes one at a time, in the order they are submitted.
	 */
	private val refresher = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "lama-geo")
	}

	fun ensure(context: Context): String {
		val store = store(context)
		val downloaded = store.current()
		if (downloaded != null) {
			store.startSession(downloaded)
			// Once a downloaded set is in use, the bundled copy is dropped to save space;
			// embedded() copies it again when it is next needed.
			embeddedDir(context).deleteRecursively()
			LamaCoreEvents.postEvent("geo apply ${downloaded.manifest.mode}")
			return downloaded.dir.absolutePath
		}
		LamaCoreEvents.postEvent("geo apply embedded")
		return embedded(context)
	}

	/// True when dir points somewhere other than the embedded copy.
	fun isDownloaded(context: Context, dir: String?): Boolean =
		dir != null && dir != embeddedDir(context).absolutePath

	/// Rejects a downloaded set that failed to start; returns whether the
	/// store rejected it.
	fun rejectDownloaded(context: Context, dir: String): Boolean {
		val rejected = store(context).reject(File(dir))
		if (rejected) LamaCoreEvents.postEvent("geo reject reason=start-failed")
		return rejected
	}

	/// Runs a refresh on the background thread and hands the outcome to done.
	internal fun refresh(context: Context, request: GeoRequest, runningDir: () -> String, done: (GeoOutcome) -> Unit) {
		// The application context is kept so the queued task holds no shorter-lived context.
		val app = context.applicationContext
		refresher.execute {
			val outcome = try {
				// runningDir is read on the worker thread when the refresh runs, not when it is
				// queued.
				GeoRefresher(store(app), HttpGeoTransport(), log = { LamaCoreEvents.postEvent(it) }).refresh(request, metered(app), runningDir())
			} catch (e: Exception) {
				// Any escaping failure keeps the old set and is reported as FAILED.
				LamaCoreEvents.postEvent("update geo result kept old reason=${e.javaClass.simpleName}")
				GeoOutcome.FAILED
			}
			done(outcome)
		}
	}

	/// Failure is treated as metered.
	private fun metered(context: Context): Boolean = try {
		// A missing service also counts as metered.
		context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: true
	} catch (_: RuntimeException) {
		true
	}

	private fun store(context: Context) = GeoStore(File(context.filesDir, "geo-sets"))

	private fun embeddedDir(context: Context) = File(context.filesDir, "geo")

	fun embedded(context: Context): String {
		val assets = context.assets
		val dir = embeddedDir(context)
		val stamp = File(dir, ".ver")
		// A missing file or a stamp mismatch causes every file to be copied again, not just the
		// stale one.
		val upToDate = dir.isDirectory && stamp.exists() && stamp.readText() == VERSION &&
			GeoFile.entries.all { File(dir, it.fileName).exists() }
		if (!upToDate) {
			dir.mkdirs()
			for (file in GeoFile.entries) {
				assets.open("geo/${file.fileName}").use { input ->
					FileOutputStream(File(dir, file.fileName)).use { output -> input.copyTo(output) }
				}
			}
			// The stamp is written last, so an interrupted copy leaves no matching stamp and is
			// redone next time.
			stamp.writeText(VERSION)
		}
		return dir.absolutePath
	}
}
