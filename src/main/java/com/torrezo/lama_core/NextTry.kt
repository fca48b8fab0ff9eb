package com.torrezo.lama_core

/**
 * What to do after a failed attempt.
 */
sealed interface NextTry {
    /** Wait this long, then attempt again. */
    data class After(val delayMs: Long) : NextTry
    /** No network: wait for the OS network signal, see [NetworkWaiter]. */
    data object WaitForNetwork : NextTry
    /** Stop trying. */
    data object End : NextTry
}
