package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.model.ConnectionType
import kotlinx.coroutines.flow.StateFlow

/**
 * The ways a device can be reached: the ones it supports by default, the ones it supports now and
 * the ones open at the moment.
 */
interface DeviceConnectionTypesProvider {
    val defaultSupportedConnectionTypes: Set<ConnectionType>

    fun observeAvailableConnectionTypes(): StateFlow<Set<ConnectionType>>

    fun observeSupportedConnectionTypes(): StateFlow<Set<ConnectionType>>
}
