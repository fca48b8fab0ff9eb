package com.torrezo.lama_core

/**
 * JNI bridge to hev-socks5-tunnel.
 */
object HevTunnel {
    /**
     * Runs on first use of HevTunnel. If a load fails, the object cannot be used at all.
     */
    init {
        System.loadLibrary("hev-socks5-tunnel")
        System.loadLibrary("hevrun")
    }

    /** Process-wide lock serializing tunnel runs. */
    private val lifecycle: Any = Any()

    /**
     * Run [yaml] on [fd] while holding the process-wide tunnel lock. If [stillWanted] returns
     * false once the lock is held, the start is dropped and null is returned; otherwise
     * [onStarted] is called and hev's return code is returned when the run ends.
     */
    fun runSerial(yaml: String, fd: Int, stillWanted: () -> Boolean, onStarted: () -> Unit): Int? {
        LamaCoreEvents.postLog("hev: acquiring the tunnel lock (fd=$fd)")
        // The lock is held through the blocking run, so a second call waits until the first run
        // returns, e.g. after [quit].
        return synchronized(lifecycle) {
            // Checked only after the lock is acquired, so a start queued behind an old run can be
            // abandoned.
            if (!stillWanted()) {
                LamaCoreEvents.postLog("hev: start dropped, superseded while waiting for the lock (fd=$fd)")
                return@synchronized null
            }
            LamaCoreEvents.postLog("hev: run start (fd=$fd)")
            // Called under the lock, just before the blocking run.
            onStarted()
            val rc = run(yaml, fd)
            LamaCoreEvents.postLog("hev: run returned rc=$rc (fd=$fd)")
            rc
        }
    }

    private external fun run(yaml: String, fd: Int): Int

    /** Asks the running tunnel to stop. */
    external fun quit()

    /** Number of sessions hev has evicted. */
    external fun evicted(): Long
}
