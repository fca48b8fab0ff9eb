package com.torrezo.lama_core

import android.content.Intent
import android.os.Looper
import com.torrezo.shadows.FakeAndroidKeyStore
import com.torrezo.shadows.LoopbackServer
import com.torrezo.shadows.ServiceHost
import com.torrezo.shadows.ShadowTunVpnService
import com.welvilia.torrezo.MainActivity
import io.flutter.plugin.common.DartSide
import java.time.Duration
import libcore.Libcore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The app as the core tests drive it: MainActivity with its plugin, the Dart side listening on
 * lama_core/events, the system's service dispatch, a Wi-Fi path and a loopback server.
 */
class CoreHarness : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val host = ServiceHost(app, Intent(app, TorreZoService::class.java).setAction("com.torrezo.lama_core.SESSION"))
    val server = LoopbackServer()
    val activity: MainActivity
    val dart: DartSide
    val events: DartSide.Stream

    init {
        // SessionClient and the core outlive a test in Robolectric's shared sandbox: start clean.
        SessionClient::class.java.getDeclaredField("connection").apply { isAccessible = true }.set(SessionClient, null)
        SessionClient::class.java.getDeclaredField("session").apply { isAccessible = true }.set(SessionClient, null)
        SessionClient.clearDeadline()
        Libcore.stop()
        ShadowTunVpnService.setAlwaysOn(false)
        FakeAndroidKeyStore.install()
        SavedSession.store(app).forget()
        ShadowVpnService.setPrepareResult(null)
        host.onWifi()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        events = dart.listen("lama_core/events")
    }

    val service: TorreZoService? get() = host.service(TorreZoService::class.java)

    fun pump() {
        Thread.sleep(5)
        host.deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Calls [method] on lama_core and answers its reply once given. */
    fun call(method: String, arguments: Any? = null): DartSide.Reply =
        dart.call("lama_core", method, arguments).await(10_000, ::pump).also { assertTrue("$method answered", it.done) }

    fun statuses(): List<Map<*, *>> =
        events.events.filterIsInstance<Map<*, *>>().filter { it["type"] == "status" }

    fun logs(): List<String> =
        events.events.filterIsInstance<Map<*, *>>().filter { it["type"] == "log" }.map { it["line"].toString() }

    /** Pumps until [condition] holds, failing with [what] after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) =
        assertTrue(what, DartSide.until(timeoutMs, ::pump, condition))

    /** Waits until the last status event has [phase]. */
    fun awaitPhase(phase: String, timeoutMs: Long = 20_000) =
        waitFor("phase $phase; saw ${statuses().map { it["phase"] }}", timeoutMs) {
            statuses().lastOrNull()?.get("phase") == phase
        }

    fun config(port: Int = server.port) = """
        {"outbounds": [
          {"tag": "proxy", "protocol": "vless", "settings": {"vnext": [
            {"address": "localhost", "port": $port, "users": [{"id": "00000000-0000-0000-0000-000000000001"}]}]}},
          {"tag": "direct", "protocol": "freedom"}]}
    """.trimIndent()

    /** Connects through lama_core and waits for "connected". */
    fun connect(arguments: Map<String, Any?> = mapOf("config" to config())) {
        call("connect", arguments)
        awaitPhase("connected")
    }

    override fun close() {
        host.killAll()
        server.close()
        Libcore.stop()
    }
}
