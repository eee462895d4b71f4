/*
 * Wraps the API client for subscription data. The auth token passes straight through, and
 * availability lookups, keyed by user ID or by device serial, check an in-memory map before asking
 * the API.
 */
package com.brabefen.luna.ui.premium

import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SubscriptionsRepository @Inject constructor(
    private val apiClient: BrabeFenAPIClientWrapper
) {

    /**
     * These per-key maps are read before any network call, and a hit returns the stored value
     * without contacting the API.
     */
    private val availabilityByUserId = HashMap<String, SubscriptionsAvailability>()
    private val availabilityByDeviceSerial = HashMap<String, SubscriptionsAvailability>()

    suspend fun getSubscriptionsAuthToken(): AuResult<String> {
        return apiClient.getSubscriptionAuthToken()
    }

    suspend fun getSubscriptionsAvailability(userID: String): SubscriptionsAvailability? {
        availabilityByUserId[userID]?.let { return it }
        // On a map miss the API result is reduced with valueOrNull, so callers get a nullable
        // value instead of an AuResult. Here userID serves only as the map key and is not sent
        // with the request.
        return apiClient.getSubscriptionsAvailability().valueOrNull()
    }

    suspend fun getSubscriptionsAvailabilityForDevice(serial: String): SubscriptionsAvailability? {
        availabilityByDeviceSerial[serial]?.let { return it }
        return apiClient.getSubscriptionsAvailability(serial).valueOrNull()
    }
}
