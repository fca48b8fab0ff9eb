/*
 * Launches MainActivity under Robolectric and calls its method channels the way the Dart side
 * would. Before each call, the test sets the shadowed system services that channel reads: secure
 * settings and build fields for device ids, memory and connectivity for the environment, the
 * package install source for billing and review, and recorded process exits plus crash files for
 * the exit report. Every test goes through Launches.launch, so each activity is torn down after
 * the test.
 */
package com.welvilia.torrezo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.torrezo.lama_core.CrashFiles
import java.io.File
import java.util.Locale

/** The app's method channels as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class AppChannelsTest : Launches() {
    @Test fun deviceIdAndEnv() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("ACME X1")
        Settings.System.putString(app.contentResolver, "firebase.test.lab", "true")
        val am = app.getSystemService(ActivityManager::class.java)!!
        // A total of 2 GiB of memory, which the memory class reports as small.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30 })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        // The active network is marked as Wi-Fi only, so networkType reads wifi and networkId is
        // this network's handle.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val l = launch()
        assertEquals("a1b2c3", l.ask("device_id", "androidId"))
        assertEquals("ACME X1", l.ask("device_id", "deviceModel"))
        // ACME X1 already begins with the manufacturer, ignoring case, and is answered as it is;
        // X1 does not, so the expected answer is the capitalized manufacturer, a space, then the
        // model.
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", l.ask("device_id", "deviceModel"))
        val env = listOf("appVersion", "appVersionCode", "osVersion", "networkType", "networkId",
            "installedAt", "appPackage", "memoryClass", "testLab", "activeVpn")
            .associateWith { l.ask("device_env", it) }
        assertEquals(android.os.Build.VERSION.RELEASE, env["osVersion"])
        assertEquals("wifi", env["networkType"])
        assertEquals(net.networkHandle.toString(), env["networkId"])
        assertEquals("com.welvilia.torrezo", env["appPackage"])
        assertEquals(mapOf("class" to "small", "totalMem" to (2L shl 30), "lowRam" to false), env["memoryClass"])
        // testLab reads true from the system setting written above.
        assertEquals(true, env["testLab"])
        assertEquals("none", env["activeVpn"])
        // single asserts that the shadow holds exactly one network besides the active one.
        val wifi = cm.allNetworks.single { it != net }
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The active network becomes a VPN owned by this app's uid while the other network has
        // Wi-Fi and internet, so activeVpn reads own and networkId moves to the other network's
        // handle.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            it.setOwnerUid(android.os.Process.myUid())
        })
        assertEquals("own", l.ask("device_env", "activeVpn"))
        assertEquals(wifi.networkHandle.toString(), l.ask("device_env", "networkId"))
    }

    @Test fun installSourceBillingAndReview() {
        val l = launch()
        // With no installer recorded, the source is none and installedAt is 0.
        assertEquals(mapOf("installer" to "none", "installerPackage" to null, "installedAt" to 0L),
            l.ask("install_source", "read"))
        // Without the Play installer, neither the AppMetrica id nor the billing country is
        // answered, and a review request fails at once.
        assertNull(l.ask("install_source", "appmetricaDeviceId"))
        assertNull(l.ask("play_billing", "country"))
        assertEquals(mapOf("result" to "failed"), l.ask("review", "request"))
        // Recording com.android.vending, the Play Store package, as installer makes the source
        // play, though the app is still not Play-signed.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals(mapOf("installer" to "play", "installerPackage" to "com.android.vending", "installedAt" to 0L),
            l.ask("install_source", "read"))
        assertEquals(false, l.ask("play_billing", "playSigned"))
        assertEquals("play", l.ask("play_billing", "installer"))
        val locale = Locale.getDefault()
        try {
            // The expected DE follows the default locale set here, which the finally block
            // restores so other tests keep their locale.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("DE", l.ask("play_billing", "country", mapOf("timeoutMs" to 100)))
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals("play", l.ask("review", "installer"))
        // A blank installer package reads as none, while a non-Play installer reads as other with
        // its package kept.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "org.fdroid", " ")
        assertEquals(InstallSource.Source("none", null), InstallSource.sourceOf(app))
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "org.fdroid", "org.fdroid")
        assertEquals(InstallSource.Source("other", "org.fdroid"), InstallSource.sourceOf(app))
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals(mapOf("result" to "finished"), l.ask("review", "request"))
        assertEquals(true, l.ask("review", "openStore"))
        assertEquals("market://details?id=com.welvilia.torrezo", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(true, l.ask("vpn_settings", "open"))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun processExitsRecentAndForget() {
        val am = app.getSystemService(ActivityManager::class.java)!!
        val now = System.currentTimeMillis()
        // Each built exit is stamped now, belongs to the :vpn process and gets a pid that differs
        // per reason; a summary, when given, becomes the process state summary bytes.
        fun exit(reason: Int, summary: String? = null) = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(reason).setTimestamp(now).setProcessName("com.welvilia.torrezo:vpn").setPid(reason + 100)
            .also { b -> summary?.let { b.setProcessStateSummary(it.toByteArray()) } }.build()
        // The crash carries a jvm:<print> summary, and the exit-self record has no kind, so only
        // the crash is listed from these two.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, "jvm:0123456789ab"))
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_EXIT_SELF))
        // A JVM crash print recorded for the main process appears as a second exit with the id
        // jvm-main-<now>.
        CrashFiles(File(app.filesDir, "crash-prints"), now = { now }).recordJvm("main", "abcdef012345")
        val l = launch()
        @Suppress("UNCHECKED_CAST")
        fun exits() = (l.ask("process_exits", "recent") as Map<String, Any?>)["exits"] as List<Map<String, Any?>>
        val first = exits()
        assertEquals(2, first.size)
        // The system crash is listed first, with process vpn and the print taken after the jvm:
        // prefix.
        assertEquals(listOf("crash", "vpn", "0123456789ab"), listOf("kind", "process", "print").map { first[0][it] })
        assertEquals(listOf("crash", "main", "abcdef012345", "jvm-main-$now"),
            listOf("kind", "process", "print", "id").map { first[1][it] })
        // forget takes a list of ids and answers null; after it, only the system crash remains.
        assertNull(l.ask("process_exits", "forget", listOf("jvm-main-$now")))
        assertEquals(listOf("crash"), exits().map { it["kind"] })
    }
}
