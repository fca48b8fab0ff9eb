/*
 * Function object that asks the service to cancel its expiry alarm.
 */
package com.torrezo.lama_core

private class ExpiryTimerCancelExpiryAlarm(
    private val service: TorreZoService,
) : () -> Unit {
    override fun invoke() = service.cancelExpiryAlarm()
}
