package com.torrezo.lama_core

/**
 * hev-socks5-tunnel yaml: the TUN device relayed to the local SOCKS5 endpoint.
 *
 * The `misc` section, with `max-session-count`, is added only for tiers that have a session cap.
 */
internal object HevConfig {

    /** Per worker-thread stack size. */
    const val TASK_STACK_BYTES = 53248

    /** TCP relay buffer size. */
    const val TCP_BUFFER_BYTES = 32768

    /**
     * Session cap for [tier]. [MemoryTier.LARGE] gets none, so hev keeps its own default.
     */
    fun maxSessions(tier: MemoryTier): Int? = when (tier) {
        // SMALL caps at 1024 sessions, MEDIUM at 2048.
        MemoryTier.SMALL -> 1024
        MemoryTier.MEDIUM -> 2048
        MemoryTier.LARGE -> null
    }

    /**
     * `mtu` and `socksPort` go in unquoted. `user` o'k becomes 'o''k'.
     */
    fun yaml(mtu: Int, socksPort: Int, user: String, password: String, tier: MemoryTier): String {
        // Single-quoted YAML scalars escape a quote by doubling it.
        val base = """
            tunnel:
              mtu: $mtu
              offload:
                tso: false
                uso: false
                jumbo: false
            socks5:
              address: 127.0.0.1
              port: $socksPort
              udp: 'udp'
              username: '${user.replace("'", "''")}'
              password: '${password.replace("'", "''")}'
        """.trimIndent()
        val cap = maxSessions(tier)
        // LARGE therefore also skips the stack and buffer sizes, leaving all three to hev.
        if (cap == null) return base  // no section at all, so hev keeps its own default
        // trimIndent drops the final newline, so the sections need an explicit join.
        return base + "\n" + """
            misc:
              task-stack-size: $TASK_STACK_BYTES
              tcp-buffer-size: $TCP_BUFFER_BYTES
              max-session-count: $cap
        """.trimIndent()
    }
}
