package com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail

import com.brabefen.luna.network.http.BrabeFenAPI
import javax.inject.Inject

/** The cloud-video subscriptions of doorbells, asked of the subscription service. */
class DoorbellEventDetailRemoteDataSource @Inject constructor(private val api: BrabeFenAPI) {

    /** Every doorbell subscription the service knows, paid or not; none when it can't answer. */
    suspend fun getSubscriptions(): List<DoorbellSubscription> =
        runCatching { api.getDoorbellSubscriptions().body()?.data }.getOrNull() ?: emptyList()
}

/** One doorbell's subscription: who pays it ([userID]), for which doorbell, and whether it is paid up. */
data class DoorbellSubscription(
    val userID: String?,
    val deviceID: String?,
    val isActive: Boolean
)
