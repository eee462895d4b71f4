package com.quabevan.data

import com.quabevan.model.CreateHouseResponse
import com.quabevan.model.data.RemoveUserResponse
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.AuResult
import com.quabevan.network.model.AdditionalIconTypes
import com.quabevan.network.model.CreateHouseParams
import com.quabevan.network.model.HouseGuestList

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * For executing asynchronous house-centric operations.
 */
class HouseRepo(private val mApiClient: BrabeFenRESTClient, private val mWorkerDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    /**
     * Kotlin default arguments are not visible to Java, so this overload gives Java callers a
     * constructor that falls back to Dispatchers.IO.
     */
    constructor(apiClient: BrabeFenRESTClient) : this(mApiClient = apiClient)

    /**
     * Creates a new house.
     * @param houseName - the house's name.
     */
    suspend fun createHouse(houseName: String): AuResult<CreateHouseResponse> = withContext(mWorkerDispatcher) {
        // houseName is not checked here, so an empty name reaches the client as is.
        val params = CreateHouseParams(houseName)
        mApiClient.createHouse(params)
    }

    /**
     * Fetches guest list for a house.
     * @param houseId - unique identifier for the house
     * @param iconTypes - specifies which additional icon types should be fetched.
     * @return an object describing house guest list
     */
    suspend fun guestList(houseId: String, iconTypes: Array<AdditionalIconTypes>? = null): AuResult<HouseGuestList> = withContext(mWorkerDispatcher) {
        // Passing null iconTypes leaves the choice of icon types to the client.
        mApiClient.getHouseGuestList(houseId, iconTypes)
    }

    /**
     * Fetches additional device information for provided invited user IDs in a house.
     * @param houseId - Unique identifier for house.
     * @param invitedUserIds - List of invited user IDs.
     */
    suspend fun managedInvitedUserDevices(houseId: String, invitedUserIds: List<String>): AuResult<ManagedUserDevices> = withContext(mWorkerDispatcher) {
        // An empty invitedUserIds list is forwarded without a check or short-circuit.
        mApiClient.getInvitedUserDevices(houseId, invitedUserIds)
    }

    /**
     * Fetches additional device information for provided managed (non-invited) user in a house.
     * @param houseId - Unique identifier for house.
     * @param managedUserId user being managed.
     */
    suspend fun managedUserDevices(houseId: String, managedUserId: String): AuResult<ManagedUserDevices> = withContext(
        mWorkerDispatcher) {
        // Each call here runs on mWorkerDispatcher, whichever dispatcher the caller is on.
        mApiClient.getManagedUserDevices(houseId, managedUserId)
    }


    /**
     * Removes a user from the house.
     * @param houseId - unique identifier for the house.
     * @param userId - unique identifier for the user.
     */
    suspend fun removeUserFromHouse(houseId: String, userId: String): AuResult<RemoveUserResponse> = withContext(mWorkerDispatcher) {
        // The call returns the client's AuResult unchanged, so failures are not retried or mapped
        // here.
        mApiClient.removeUserFromHouse(houseId, userId)
    }

}
