/*
 * Serves device capabilities from a local store when it has them and otherwise from a remote
 * source, with Rx and coroutine entry points. The lookups try the local store first and only then
 * call the remote source. The update methods always call the remote source, then push host
 * hardware info back to it and cache the result locally. They clear hostHardwareID on the caller's
 * input before the remote call, so the input object is changed as a side effect.
 */
package com.brabefen.luna.framework

import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.rx2.await

interface CapabilitiesRepository<T : Any> {
    fun getLocal(): Local<T>
    fun getRemote(): Remote<T>

    fun getAndUpdateDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<T> {
        // A device-ID lookup that returns null falls through to a second lookup with deviceID as
        // passed; when deviceID is null that second call is the only lookup.
        val capabilities = capabilitiesInput.deviceID?.let { getLocal().getDeviceCapabilities(it) }
            ?: getLocal().getDeviceCapabilities(capabilitiesInput.deviceID)

        return if (capabilities == null) {
            // On a cache miss the remote result is also saved, unlike getDeviceCapabilities, which
            // only reads.
            updateDeviceCapabilities(capabilitiesInput)
        } else {
            Single.just(capabilities)
        }
    }

    fun getDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<out T> {
        val capabilities = capabilitiesInput.deviceID?.let { getLocal().getDeviceCapabilities(it) }
            ?: getLocal().getDeviceCapabilities(capabilitiesInput.deviceID)

        return if (capabilities == null) {
            getRemote().getDeviceCapabilities(capabilitiesInput)
        } else {
            Single.just(capabilities)
        }
    }

    suspend fun getDeviceCapabilitiesCoroutine(
        capabilitiesInput: CapabilitiesInput
    ): T {
        return getDeviceCapabilities(capabilitiesInput)
            .await()
    }

    fun updateDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<T> {
        val hardwareID = capabilitiesInput.hostHardwareID
        // The remote request goes out without the hardware ID, and the captured value is used
        // afterwards to update host hardware info.
        capabilitiesInput.hostHardwareID = null
        return getRemote().getDeviceCapabilities(capabilitiesInput)
            .subscribeOn(Schedulers.io())
            .map { capabilities -> saveCapabilities(hardwareID, capabilitiesInput, capabilities) }
    }

    suspend fun updateDeviceCapabilitiesCoroutine(capabilitiesInput: CapabilitiesInput): AuResult<out T> {
        val hardwareID = capabilitiesInput.hostHardwareID
        // The field stays cleared even when the remote call fails.
        capabilitiesInput.hostHardwareID = null
        val result = getRemote().getDeviceCapabilitiesCoroutine(capabilitiesInput)
        return when (result) {
            is AuResult.Success -> {
                val capabilities = result.value
                if (hardwareID != null) {
                    getRemote().updateHostHardwareInfo(hardwareID, capabilities)
                }
                // With no deviceID the value is returned but not cached.
                capabilitiesInput.deviceID?.let {
                    getLocal().saveDeviceCapabilities(it, capabilities)
                }
                AuResult.Success(capabilities)
            }

            is AuResult.Failure -> {
                // A failure is passed through as is, and nothing is sent back or cached.
                result
            }
        }
    }

    private fun saveCapabilities(
        hardwareID: String?,
        capabilitiesInput: CapabilitiesInput,
        capabilities: T
    ) = capabilities.apply {
        if(hardwareID != null) {
            getRemote().updateHostHardwareInfo(hardwareID, capabilities)
        }
        capabilitiesInput.deviceID?.let { getLocal().saveDeviceCapabilities(it, capabilities) }
    }
}

/** The local store, as Kotlin callers name it. */
val <T : Any> CapabilitiesRepository<T>.local: Local<T>
    get() = getLocal()
