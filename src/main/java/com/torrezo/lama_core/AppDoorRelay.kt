package com.torrezo.lama_core

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the local door published by the app and tells listeners whenever it is
 * published or withdrawn. An empty door counts as no door.
 */
object AppDoorRelay {
    interface Listener { fun onAppDoor(door: String?) }

    @Volatile private var current: String? = null
    private val listeners = CopyOnWriteArrayList<Listener>()

    fun published(door: String) {
        // An empty door is stored as null, so hasDoor() and listeners treat it the same as a
        // withdrawal.
        current = door.ifEmpty { null }
        listeners.forEach { it.onAppDoor(current) }
    }

    fun hasDoor(): Boolean = current != null

    fun withdrawn() {
        // Nothing is published, so there is no change to report and listeners are not called
        // again.
        if (current == null) return
        current = null
        listeners.forEach { it.onAppDoor(null) }
    }

    fun listen(listener: Listener) {
        listeners.add(listener)
        // A new listener hears the current door at once, or null if none is published.
        listener.onAppDoor(current)
    }

    fun unlisten(listener: Listener) { listeners.remove(listener) }
}
