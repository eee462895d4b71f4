/*
 * Fetches device resource data from the API and keeps each response in an in-memory map keyed by
 * device identifier. The Rx method returns LiveData, filled at once on a cache hit or later on the
 * main thread after an io-thread request. The coroutine method returns its result directly. Both
 * methods store successful responses in the shared map, so a later call with the same key skips
 * the network, and Rx subscriptions are collected in one CompositeDisposable that clearDisposable
 * ends.
 */
package com.brabefen.luna.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class DeviceResourceRepository {
    private val apiClient = BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())
    private val disposables = CompositeDisposable()

    /**
     * A null value stored under a key counts as a miss, because the lookups go through ?.let.
     */
    var map: MutableMap<String, DeviceResourcesResponse?> = mutableMapOf()

    fun clearDisposable() {
        disposables.dispose()
    }

    fun getApiClient(): BrabeFenAPIClientWrapper = apiClient


    suspend fun getDeviceResources(serialNumber: String) =
        apiClient.getDeviceResourcesWithSerialNumber(serialNumber)

    fun getDeviceResourcesRx(
        udId: String?,
        serialNumber: String?
    ): LiveData<AuResult<DeviceResourcesResponse>> {
        val result = MutableLiveData<AuResult<DeviceResourcesResponse>>()
        // The guard passes when either identifier is non-empty.
        if ((udId.isNullOrEmpty()).not() || (serialNumber.isNullOrEmpty()).not()) {
            // udId is preferred even when it is empty, so udId "" with serialNumber "A1" gives the
            // key "", not "A1".
            val key = udId ?: serialNumber
            //Check Cache
            map[key]?.let {
                result.value = AuResult.Success(it)
                // On a cache hit the LiveData is returned already set, and no request is made.
                return result
            }
            //If not in cache, Fetch from Remote
            val remote = BrabeFenAPIClient.getDeviceResources(udId, serialNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    result.value = AuResult.Success(it)
                    //Store in cache
                    if (key != null) {
                        map[key] = it
                    }
                }, { error ->
                    result.value = AuResult.Failure(error)
                })
            // Holding the subscription here lets clearDisposable cancel a request that is still
            // pending.
            disposables.add(remote)
        } else {
            result.value = AuResult.Failure(IllegalArgumentException("udID and serialNumber are both null "))
        }
        return result
    }


    @Throws(Exception::class)
    suspend fun getDeviceResourcesWithCalibrationSteps(serialNumber: String) =
     apiClient.getDeviceResources(serialNumber, true)

    suspend fun getDeviceResourcesCoroutine(
        universalDeviceId: String?, // UniversalDeviceID
        serialNumber: String?,// Hardware ID/Serial Number
        hostHardwareId: String?,
        withRegistrationSteps: Boolean = false,
    ): AuResult<DeviceResourcesResponse> {

        if (!universalDeviceId.isNullOrEmpty() || !serialNumber.isNullOrEmpty() || !hostHardwareId.isNullOrEmpty()) {
            // Keys are chosen in the order hostHardwareId, universalDeviceId, serialNumber,
            // skipping only nulls.
            val key = hostHardwareId ?: universalDeviceId ?: serialNumber
            map[key]?.let {
                // When registration steps are wanted, a cached entry is reused only if its
                // registrationSteps list is non-empty; otherwise the data is fetched again and
                // overwrites the entry.
                if(withRegistrationSteps) {
                    if (it.registrationSteps.isNullOrEmpty().not()){
                        return AuResult.Success(it)
                    }
                } else {
                    return AuResult.Success(it)
                }
            }

            return try {
                val data = apiClient.getDeviceResources(universalDeviceId, serialNumber, hostHardwareId, withRegistrationSteps)
                if (key != null) {
                    map[key] = data
                }
                AuResult.Success(data)
            } catch (e: Exception) {
                AuResult.Failure(e)
            }
        } else {
            return AuResult.Failure(IllegalArgumentException("UD_ID and SerialNumber are both null"))
        }
    }

}
