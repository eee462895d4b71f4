package com.brabefen.luna.framework

import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single

/** The cloud's answers about a kind of device capabilities. */
interface Remote<T : Any> {
    fun getDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<T>

    suspend fun getDeviceCapabilitiesCoroutine(capabilitiesInput: CapabilitiesInput): AuResult<T>

    /** Fills in [capabilities] from the host hardware the cloud knows by [hostHardwareID]. */
    fun updateHostHardwareInfo(hostHardwareID: String, capabilities: T)
}
