/*
 * Wraps the service's path traffic check for one gen as a Boolean-returning function.
 */
package com.torrezo.lama_core

private class CheckPathTrafficLive(
    private val gen: Int,
    private val service: TorreZoService,
) : () -> Boolean {
    override fun invoke() = service.checkPathTrafficLive(gen)
}
