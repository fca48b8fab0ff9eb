// Stand-in for Android's service dispatch (the part of the system that runs services): Robolectric
// starts and binds no service by itself, so this hands the intents the app started or stopped to
// the services, as the system would, and connects the app's bindings to a running service; and
// the device's network, which Robolectric reports without internet capability.
package com.torrezo.shadows

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** [bindIntent] is the intent the app binds its services with. */
class ServiceHost(private val app: Application, private val bindIntent: Intent) {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private val connected = mutableSetOf<ServiceConnection>()
    private val lastStart = mutableMapOf<String, Int>()
    private var startId = 0

    /** The running service of [type], if any. */
    fun <T : Service> service(type: Class<T>): T? = running[type.name]?.get()?.let(type::cast)

    /** Delivers what the app asked of its services since the last call, then runs the main looper. */
    fun deliver() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // Robolectric lists the app's bindings among its starts.
            if (intent.filterEquals(bindIntent)) continue
            val name = intent.component?.className ?: continue
            // As the system does, a new service is bound before it gets its start.
            val controller = running.getOrPut(name) { create(name).also(::connect) }
            lastStart[name] = ++startId
            controller.withIntent(intent).startCommand(0, startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component?.className)?.let(::destroy)
        }
        // stopSelf(id) stops a service only when id is its latest start.
        running.filter { (name, c) -> shadowOf(c.get()).run { isStoppedBySelf && stopSelfId == lastStart[name] } }
            .forEach { (name, c) -> running.remove(name); destroy(c) }
        running.values.forEach(::connect)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands [controller]'s binder to the app's bindings it has not been handed to yet. */
    private fun connect(controller: ServiceController<out Service>) {
        val shadow = shadowOf(app)
        val binder = controller.get().onBind(bindIntent) ?: return
        shadow.boundServiceConnections
            .filter { it !in connected && it !in shadow.unboundServiceConnections }
            .forEach { connected += it; it.onServiceConnected(bindIntent.component, binder) }
    }

    /** Puts the device on a validated Wi-Fi network, the one the services see as their path. */
    fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Ends every running service, as the system does when the process is killed. */
    fun killAll() = running.values.toList().also { running.clear() }.forEach(::destroy)

    private fun create(name: String): ServiceController<out Service> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<out Service>
        return Robolectric.buildService(type).create()
    }

    private fun destroy(controller: ServiceController<out Service>) {
        controller.destroy()
        connected.toList().also { connected.clear() }
            .forEach { it.onServiceDisconnected(bindIntent.component) }
    }
}
