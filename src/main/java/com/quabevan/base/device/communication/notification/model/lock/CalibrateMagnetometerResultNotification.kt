/*
 * Reports the outcome of a magnetometer calibration as an optional error status plus integer x, y
 * and z values, with the error reachable through HasErrorStatus.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class CalibrateMagnetometerResultNotification(
    override val error: ErrorStatus?,
    val x: Int,
    val y: Int,
    val z: Int,
) : AbstractDeviceNotification(), HasErrorStatus
