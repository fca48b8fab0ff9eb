package com.torrezo.lama_core

import android.content.Context

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The single process-wide handle on [SessionStore], with every write
 * pushed onto a background thread.
 *
 * One thread, in order: writes land on disk in the order they were queued.
 */
internal object SavedSession {

    /**
     * Volatile so the unlocked first read in store() sees a fully built instance once another
     * thread has published it.
     */
    @Volatile private var store: SessionStore? = null

    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lama-session-store")
    }

    /** The store itself, created once per process. */
    fun store(context: Context): SessionStore =
        store ?: synchronized(this) {
            // Checked again under the lock: another caller may have created the store while this
            // one waited.
            store ?: SessionStore(
                dir = File(context.applicationContext.noBackupFilesDir, "lama_core"),
                keys = KeystoreSessionKeys(),
            ).also { store = it }
        }

    /** [SessionStore.markWanted], queued; failure logged, not thrown. */
    fun markWanted(context: Context) = write(context, "mark") { it.markWanted() }

    /** [SessionStore.saveConfig], queued. Refusal is logged, not thrown. */
    fun save(context: Context, config: String) =
        write(context, "save") { store ->
            if (!store.saveConfig(config)) {
                LamaCoreEvents.postLog(
                    "session: config not saved — a restart will ask for the app",
                )
            }
        }

    /** [SessionStore.clearWanted], queued. */
    fun clearWanted(context: Context) = write(context, "unwant") { it.clearWanted() }

    /** [SessionStore.forget], queued. */
    fun forget(context: Context) = write(context, "forget") { it.forget() }

    /** [SessionStore.saveDeadline], queued. */
    fun saveDeadline(context: Context, wallMs: Long?) =
        write(context, "deadline") { it.saveDeadline(wallMs) }

    /** [SessionStore.markUnprovenStop], queued. */
    fun markUnprovenStop(context: Context) = write(context, "unproven") { it.markUnprovenStop() }

    private fun write(context: Context, what: String, action: (SessionStore) -> Unit) {
        // The store is looked up on the caller's thread, so the queued task holds the instance,
        // and the first call may build it here.
        val target = store(context)
        io.execute {
            try {
                action(target)
            } catch (e: Exception) {
                // Only the exception's class name is logged; the task ends and later queued writes
                // still run.
                LamaCoreEvents.postLog("session: $what failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
