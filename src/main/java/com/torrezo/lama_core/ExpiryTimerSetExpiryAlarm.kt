/*
 * Function object that passes a wall-clock millisecond time to the service's expiry alarm.
 */
package com.torrezo.lama_core

private class ExpiryTimerSetExpiryAlarm(
    private val service: TorreZoService,
) : (Long) -> Unit {
    override fun invoke(wallMs: Long) = service.setExpiryAlarm(wallMs)
}
