/*
 * A device event that carries a firmware update's outcome, the chipset if known, and Long
 * durations for the connect, transfer and finalize phases.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.AbstractDeviceEvent
import com.quabevan.base.device.model.DeviceId
import com.quabevan.model.data.capabilities.Chipset

data class FirmwareUpdateResultEvent(
        override val deviceId: DeviceId,
        val result: FirmwareUpdateState.UpdateResult,
        val chipset: Chipset?,
        val connectSeconds: Long,
        val transferSeconds: Long,
        val finalizeSeconds: Long
) : AbstractDeviceEvent()
