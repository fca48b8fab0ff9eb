package com.torrezo.lama_core

/** What to do about a session after the process was killed. */
enum class ResumePlan {
    /** Reconnect. */
    RESUME,

    /** Reopen the app. */
    ASK_FOR_APP,

    /** Nothing to reconnect to. */
    NOTHING,
}
