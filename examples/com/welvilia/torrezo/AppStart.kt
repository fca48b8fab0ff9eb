package com.welvilia.torrezo

import android.content.Intent
import android.os.Looper
import com.torrezo.lama_core.TorreZoService
import com.torrezo.shadows.FakeAndroidKeyStore
import com.torrezo.shadows.LoopbackServer
import com.torrezo.shadows.ServiceHost
import io.flutter.plugin.common.DartSide
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the app in its host: Robolectric plays Android, this class plays the system and the Dart
 * UI. Run it with the README's start command; it prints what the app answers.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        // The person has granted VPN consent.
        ShadowVpnService.setPrepareResult(null)
        val app = RuntimeEnvironment.getApplication()
        val host = ServiceHost(app, Intent(app, TorreZoService::class.java).setAction("com.torrezo.lama_core.SESSION"))
        host.onWifi()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        val pump = {
            Thread.sleep(10)
            host.deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        for ((channel, method) in listOf(
            "torrezo/device_id" to "deviceModel",
            "torrezo/device_env" to "appVersion",
            "torrezo/device_env" to "networkType",
            "torrezo/device_env" to "memoryClass",
            "torrezo/install_source" to "read",
            "torrezo/play_billing" to "installer",
            "torrezo/push" to "timeZone",
        )) {
            println("$channel $method -> ${dart.call(channel, method).await(pump = pump).value}")
        }

        val events = dart.listen("lama_core/events")
        LoopbackServer().use { server ->
            val connect = dart.call("lama_core", "connect", mapOf("config" to configFor(server.port)))
            println("lama_core connect -> ${connect.await(pump = pump).value}")
            var shown = 0
            fun printStatusesUntil(state: String) = DartSide.until(20_000, pump) {
                val statuses = events.events.filterIsInstance<Map<*, *>>().filter { it["type"] == "status" }
                statuses.drop(shown).forEach { println("status: ${it["state"]} (${it["phase"]})") }
                shown = statuses.size
                statuses.lastOrNull()?.get("state") == state
            }
            check(printStatusesUntil("connected")) { "no connected status" }
            println("lama_core traffic -> ${dart.call("lama_core", "traffic").await(pump = pump).value}")
            println("lama_core disconnect -> ${dart.call("lama_core", "disconnect").await(pump = pump).value}")
            check(printStatusesUntil("disconnected")) { "no disconnected status" }
        }
        println("lama_core status -> ${dart.call("lama_core", "status").await(pump = pump).value}")
        host.killAll()
    }

    private fun configFor(port: Int) = """
        {"outbounds": [
          {"tag": "proxy", "protocol": "vless", "settings": {"vnext": [
            {"address": "localhost", "port": $port, "users": [{"id": "00000000-0000-0000-0000-000000000001"}]}]}},
          {"tag": "direct", "protocol": "freedom"}]}
    """.trimIndent()
}
