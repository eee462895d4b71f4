/*
 * Predicate matching an app control response to a request when their serial numbers are equal.
 */
package com.brabefen.luna.ui.videostreaming

class AppControlSerialMatcher(private val request: AppControlRequest):
    suspend (XmMqttEvent.CommandResponse.AppControl) -> Boolean {

    override suspend operator fun invoke(control: XmMqttEvent.CommandResponse.AppControl): Boolean =
        request.serialNumber == control.serialNumber
}
