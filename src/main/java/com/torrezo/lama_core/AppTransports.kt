/*
 * Builds a snapshot of whether the tunnel is up plus parsed tunnel and direct endpoints, and
 * delivers it to listeners. refresh reads the snapshot on the single worker thread, then on the
 * main thread hands it to a newly added listener and, only when it differs from the previous
 * snapshot, logs a transport event and notifies the rest. attach must run before the first
 * direct-door read, which needs the stored context.
 */
package com.torrezo.lama_core

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import libcore.Libcore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the tunnel and direct transport endpoints to listeners. Reads happen on a
 * worker thread and callbacks run on the main thread. A newly added listener always
 * gets the current state; the others are only called when it changes.
 */
object AppTransports {
    interface Listener {
        fun onAppTransport(transport: Map<String, Any?>)
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "lama-app-transport") }

    @Volatile private var coreDoor: String? = null
    /**
     * Only read and written inside main-thread posts, so it needs no volatile.
     */
    private var last: Map<String, Any?>? = null
    @Volatile private var pathBinderSet = false

    private val listeners = mutableListOf<Listener>()
    private lateinit var context: Context

    fun attach(context: Context) {
        // Only the first context is kept, so later calls have no effect.
        if (!this::context.isInitialized) {
            this.context = context.applicationContext
        }
    }

    fun listen(listener: Listener) {
        listeners.add(listener)
        refresh(listener)
    }

    fun unlisten(listener: Listener) { listeners.remove(listener) }

    fun coreDoorChanged(door: String?) {
        coreDoor = door
        main.post { refresh() }
    }

    fun statusChanged() { main.post { refresh() } }

    fun current(): Map<String, Any?> {
        val up = SessionClient.tunnelUp()
        val core = coreDoor
        // The core is asked for a direct door only while the tunnel is up.
        val direct = if (up) directDoor()?.let { endpoint(it) } else null
        return mapOf(
            "tunUp" to up,
            "tunnel" to (core?.let { endpoint(it) }),
            "direct" to direct
        )
    }

    /** Passes the trusted hosts to the core as a JSON array. */
    fun setTrustedHosts(hosts: List<String>) {
        Libcore.setTrustedHosts(JSONArray(hosts).toString())
    }

    private fun directDoor(): String? {
        // The path binder and journal are registered with the core once, on first use.
        if (!pathBinderSet) {
            Libcore.registerPathBinder(PhysicalPath(context))
            Libcore.registerJournal { line -> LamaCoreEvents.postEvent(line) }
            // The flag is set after both registrations, so if one throws, the next read tries
            // again.
            pathBinderSet = true
        }
        return Libcore.directDoor().ifEmpty { null }
    }

    private fun refresh(always: Listener? = null) {
        worker.execute {
            val transport = try {
                current()
            } catch (e: Throwable) {
                // A failed read drops this refresh, so a new listener gets nothing until a later
                // one succeeds.
                return@execute
            }
            main.post {
                always?.onAppTransport(transport)
                // Maps compare by content, so two reads with identical endpoints produce no event
                // or callback.
                if (transport != last) {
                    last = transport
                    LamaCoreEvents.postEvent(
                        "transport tunUp=${transport["tunUp"]} tunnel=${transport["tunnel"].yesNo()} direct=${transport["direct"].yesNo()}",
                    )
                    // The listener passed in already got the snapshot above.
                    listeners.filter { it !== always }.forEach { it.onAppTransport(transport) }
                }
            }
        }
    }

    private fun Any?.yesNo(): String = if (this != null) "yes" else "no"

    private fun endpoint(json: String): Map<String, Any?>? = try {
        val o = JSONObject(json)
        mapOf(
            "host" to o.getString("host"),
            "port" to o.getInt("port"),
            "username" to o.getString("username"),
            "password" to o.getString("password"),
        )
    } catch (e: Exception) {
        // Bad JSON or a missing key yields null, which the event line shows as "no".
        null
    }
}
