package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.network.http.BrabeFenAPI
import com.brabefen.luna.repository.DoorbellRepository
import com.google.gson.JsonObject
import com.quabevan.network.ApiResponse
import com.quabevan.network.wrap
import javax.inject.Inject

/**
 * The add-owners step's data: the stored locks and doorbells of a house, and the requests that give another user
 * owner access to one of them (the cloud answers `message: "success"` when the user was added).
 */
class DeviceSetupAddOwnersRepository @Inject constructor(
    private val doorbellRepository: DoorbellRepository,
    private val api: BrabeFenAPI
) {
    val currentUser: User get() = User.currentUser()

    /** The locks of the current user's house [houseId], with their users; null when the user has no such house. */
    fun getCurrentUserLocks(houseId: String): List<Lock>? = currentUser.getHouse(houseId)?.houseLocks()

    fun getCurrentUserDoorbells(houseId: String): List<Doorbell>? = doorbellRepository.doorbellsFromDB(houseId)

    suspend fun addOwnerToLock(owner: User, lock: Lock, accessLevel: String): ApiResponse<SuccessResponse> =
        wrap { api.addOwnerToLock(lock.id, owner.userID, accessLevel, fullNameBody(owner)) }

    suspend fun addOwnerToDoorbell(doorbell: Doorbell, owner: User): ApiResponse<SuccessResponse> =
        wrap { api.addOwnerToDoorbell(doorbell.getID().orEmpty(), owner.userID, fullNameBody(owner)) }

    private fun fullNameBody(owner: User) = JsonObject().apply { addProperty("fullName", owner.fullName()) }
}
