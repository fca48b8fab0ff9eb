package com.welvilia.torrezo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Who installed the app, as the package manager recorded it. */
object InstallSource {
    /** Google Play's installer. */
    private const val PLAY_STORE = "com.android.vending"

    /**
     * [installer] is a word: `play` for Google Play, `none` when no installer is recorded
     * (adb, a system image), `other` for any other store or installer; [installerPackage] is
     * the installer's package name.
     */
    data class Source(val installer: String, val installerPackage: String?)

    fun sourceOf(context: Context): Source {
        val installer = installerPackageOf(context)
        val word = when (installer) {
            null -> "none"
            PLAY_STORE -> "play"
            else -> "other"
        }
        return Source(word, installer)
    }

    /**
     * Reads the source and [installedAt] (the first install time, null when unread) on a worker
     * thread and answers `{installer, installerPackage, installedAt}` to [result] on the main
     * thread.
     */
    fun read(context: Context, installedAt: () -> Long?, result: (Any?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread({
            val source = sourceOf(context)
            val answer = mapOf(
                "installer" to source.installer,
                "installerPackage" to source.installerPackage,
                "installedAt" to installedAt(),
            )
            main.post { result(answer) }
        }, "install-source").start()
    }

    /** The installing package (API 30+ install source info, the older query below); null when unread. */
    private fun installerPackageOf(context: Context): String? = try {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }?.takeIf { it.isNotBlank() }
}
