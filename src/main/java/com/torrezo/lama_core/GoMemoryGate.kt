package com.torrezo.lama_core

/**
 * Lets trim callbacks free Go memory only once the Go library has been loaded.
 */
class GoMemoryGate {
    private var loaded = false

    private var lastFreeAt: Long? = null

    /** Record that the library is loaded; false if it already was. */
    @Synchronized
    fun load(): Boolean {
        // Only the first caller gets true.
        if (loaded) return false
        loaded = true
        return true
    }

    /**
     * Decide, and on a yes hand [free] to a detached thread so the return can never be
     * delayed behind the work. Failures while freeing are ignored.
     */
    @Synchronized
    fun onTrim(
        level: Int,
        now: Long,
        free: () -> Unit,
    ): Boolean {
        if (!loaded || !TrimRule.freeNow(level, now, lastFreeAt)) return false
        // Recorded before the thread starts, so a failing free still counts toward TrimRule's
        // spacing.
        lastFreeAt = now
        Thread({
            try {
                free()
            } catch (_: Throwable) {
            }
        }, "go-free-memory").start()
        return true
    }
}
