/*
 * Backs the add-owners setup step. It builds the set of users who own the other locks and
 * doorbells in the device's house, then adds a chosen set to one lock or doorbell. Each add call
 * loads the device from the local store and sends one request per owner on the IO dispatcher. It
 * posts each owner's result to a LiveData it returns, and sets ownersAddedToDevice to true once
 * every selected owner has had a reply. The house id may be passed in, or it is resolved from the
 * lock or doorbell id on the first listing.
 */
package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

@HiltViewModel(assistedFactory = DeviceSetupAddOwnersViewModelFactory::class)
class DeviceSetupAddOwnersViewModel @AssistedInject constructor(
    private val lockRepository: LockRepository,
    private val doorbellRepository: DoorbellRepository,
    @Assisted("lockId") private val lockId: String?,
    @Assisted("doorbellId") private val doorbellId: String?,
    @Assisted("houseId") private var houseId: String?,
    @Assisted private val deviceOwnerRepository: DeviceSetupAddOwnersRepository,
    @IODispatcher private val ioDispatcher: CoroutineDispatcher
) : ViewModel() {

    /**
     * Both add methods share this, and it is only ever posted true. Nothing resets it, so once it
     * is true it stays true for the life of the view model.
     */
    var ownersAddedToDevice = MutableLiveData<Boolean>()

    //
    // Notifies the live data true if the added owners is equal
    // to how many owners are in the selected list
    //
    private fun notifyIfAllOwnersAdded(addedOwnerCount : Int, selectedOwnersSize : Int){
        // The equality check posts true once per call, on the reply that brings the count up to
        // the set size.
        if (addedOwnerCount == selectedOwnersSize) {
            ownersAddedToDevice.postValue(true)
        }
    }

    fun addSelectedOwnersToDoorbell(selectedOwners: HashSet<User>): LiveData<AuResult<String>> {
        val resultData = MutableLiveData<AuResult<String>>()
        viewModelScope.launch(ioDispatcher) {
            var addedOwners = 0
            // This only fires for an empty selection: 0 == 0 posts true before the doorbell is
            // loaded, since the loop will never run.
            notifyIfAllOwnersAdded(addedOwners, selectedOwners.size)
            val doorbell = doorbellRepository.doorbellFromDB(doorbellId)
            // If the doorbell id has no row in the local store, the coroutine ends here.
            // resultData then never gets a value, and for a non-empty set ownersAddedToDevice is
            // not posted.
            doorbell ?: return@launch

            for (owner in selectedOwners) {
                val addToDoorbellResponse =
                    deviceOwnerRepository.addOwnerToDoorbell(doorbell = doorbell, owner = owner)
                // Every reply counts, and before its body is checked: completion means every owner got
                // an answer, not that every owner was added. For example, with 3 selected and replies
                // of error, success, success, true is posted after the third reply.
                addedOwners++
                notifyIfAllOwnersAdded(addedOwners, selectedOwners.size)
                // An empty response posts nothing to resultData, but it has already been counted
                // above.
                when (addToDoorbellResponse) {
                    is ApiSuccessResponse -> {
                        //Check if we actually created a user
                        val addUserModel = addToDoorbellResponse.body
                        // A success response is still reported as a failure, naming the owner,
                        // unless its message is exactly "success".
                        if (addUserModel.message == "success") {
                            resultData.postValue(AuResult.Success(owner.fullName()))
                        } else {
                            resultData.postValue(
                                AuResult.Failure(
                                    Throwable("Failed to add Owner ${owner.fullName()}")
                                )
                            )
                        }
                    }
                    is ApiEmptyResponse -> {
                        //No response for this one?
                    }
                    is ApiErrorResponse -> {
                        resultData.postValue(
                            AuResult.Failure(
                                addToDoorbellResponse.error.orDefault("Unknown error when adding owner to doorbell")
                            )
                        )
                    }
                }
            }
        }
        // This is returned at once, before any request runs. postValue defers delivery to the main
        // thread, so an observer may see only the latest of several posts that arrive close
        // together.
        return resultData
    }

    /**
     * This follows the doorbell flow, but looks the device up by lockId and adds each owner with
     * the OWNER access level.
     */
    fun addSelectedOwnersToLock(selectedOwners: HashSet<User>): LiveData<AuResult<String>> {

        val resultData = MutableLiveData<AuResult<String>>()

        viewModelScope.launch(ioDispatcher) {
            var addedOwners = 0
            notifyIfAllOwnersAdded(addedOwners, selectedOwners.size)
            val lock = lockRepository.lockFromDB(lockId)
            lock ?: return@launch
            for (owner in selectedOwners) {
            val addToLockResponse =
                deviceOwnerRepository.addOwnerToLock(
                    owner = owner,
                    lock = lock,
                    accessLevel = UserAccessLevel.OWNER.level
                )

            // As in the doorbell loop, each reply is counted before it is inspected, so empty and
            // error replies also move toward completion.
            addedOwners++
            notifyIfAllOwnersAdded(addedOwners, selectedOwners.size)
            when (addToLockResponse) {
                is ApiSuccessResponse -> {
                    //Check if we actually created a user
                    val addUserModel = addToLockResponse.body
                    if (addUserModel.message == "success") {
                        resultData.postValue(AuResult.Success(owner.fullName()))
                    } else {
                        resultData.postValue(
                            AuResult.Failure(
                                Throwable("Failed to add Owner ${owner.fullName()}")
                            )
                        )
                    }
                }
                is ApiEmptyResponse -> {
                    //No response for this one?
                }
                is ApiErrorResponse -> {
                    resultData.postValue(
                        AuResult.Failure(
                            addToLockResponse.error.orDefault("Unknown error when adding owner to lock")
                        )
                    )
                }
            }
        }

        }

        return resultData
    }

    /**
     * Get all owners of the locks and doorbells in the device's house, except the current user
     */
    fun getAllOwnerListForDevice(): LiveData<HashSet<User>> {

        //Look up the houseId from the lock or doorbell when it wasn't passed in
        if (houseId == null) {
            // When both ids are set, lockId wins. The result is kept in houseId, so later calls
            // skip this lookup. If neither id is usable, houseId stays null and the method returns
            // an empty set.
            houseId = if (!lockId.isNullOrEmpty()) {
                lockRepository.lockFromDB(lockId)?.houseID
            } else if (!doorbellId.isNullOrEmpty()) {
                doorbellRepository.doorbellFromDB(doorbellId)?.houseID
            } else {
                null
            }
        }

        val uniqueUserList = HashSet<User>()
        val liveData = MutableLiveData<HashSet<User>>()

        houseId?.let {

            // Either list may be null; that kind of device then adds no users.
            val allLocks = deviceOwnerRepository.getCurrentUserLocks(it)
            val allDoorbells = deviceOwnerRepository.getCurrentUserDoorbells(it)

            // Lock users are filtered by isOwnerForLock, while doorbells supply only owners. Both
            // paths drop the current user by equality, and users shared across devices collapse
            // into one entry through User equality.
            allLocks?.forEach { lock ->
                lock.allUsers.forEach { user ->
                    if (user != deviceOwnerRepository.currentUser && user.isOwnerForLock(lock) && !uniqueUserList.contains(
                            user
                        )
                    ) {
                        uniqueUserList.add(user)
                    }
                }
            }
            allDoorbells?.forEach { doorbell ->
                doorbell.getAllOwners().forEach { user ->
                    if (user != deviceOwnerRepository.currentUser && !uniqueUserList.contains(user)) {
                        uniqueUserList.add(user)
                    }
                }
            }
        }

        // This sets the value directly rather than posting it, so the method must run on the main
        // thread. The LiveData already holds the set, possibly empty, when it is returned.
        liveData.value = (uniqueUserList)
        return liveData
    }
}
