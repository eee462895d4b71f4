package com.quabevan.ble.configurators

import com.quabevan.network.AuResult

/**
 * Generic parent configurator interface. This is the blueprint for a class which interacts with the lock to set or get any value from the hardware of the lock
 */
interface Configurator {
    suspend fun read(setting: Parameter<*>): AuResult<Parameter<*>>
    /**
     * Both operations report the outcome as an AuResult wrapping a Parameter.
     */
    suspend fun write(setting: Parameter<*>): AuResult<Parameter<*>>
}
