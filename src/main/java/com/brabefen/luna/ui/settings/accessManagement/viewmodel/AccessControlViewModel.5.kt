package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The args are supplied through the assisted factory when the view model is created. The other
 * dependencies are injected.
 */
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(@Assisted val args: AccessControlViewModelArgs,
                                                         application: Application,
                                                         private val houseRepository: HouseRepository,
                                                         private val doorbellRepository: DoorbellRepository,
                                                         private val accessControlRepository: AccessControlRepository,
                                                         private val lockPolicyRepository: LockPolicyRepository,
                                                         private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
                                                         private val subscriptionRepository: SubscriptionRepository,
                                                         private val alarmRepository: AlarmRepositoryImpl,
                                                         private val lockRepository: LockRepository,
                                                         private val dispatcher: CoroutineDispatcher,
                                                         private val managedLockConnection: ManagedLockConnection,
                                                         private val accessSaveManager: AccessSaveManager) : AndroidViewModel(application) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(
                AccessControlViewModel::class.java
        )
    }

    // This must be assigned before removeUser runs. Reading an unassigned lateinit property throws
    // UninitializedPropertyAccessException.
    private lateinit var alertStateLiveData: MutableLiveData<ViewModelResult<AlertState>>

    // Removes a user: refreshes the house data, deletes the user's credentials on each owned lock,
    // removes the user from the house and re-syncs the locks.
    fun removeUser(userId: String) {
        // This work runs on the injected dispatcher, which is why every state change uses
        // postValue rather than setValue.
        viewModelScope.launch(dispatcher) {
            // This snapshot is taken before the house sync and reload below. The house, locks and
            // current user used in later steps all come from it.
            val currentViewState = getCurrentViewState()

            if (currentViewState == null) {
                alertStateLiveData.postValue(
                    ViewModelResult.Failure.forEvent(
                        "Could not load the latest user",
                        130,
                        "tag-remove-user"
                    )
                )
                return@launch
            }

            // We state the removal process progressed 0%
            var eventProgressState = 0f
            // Our state is now: Removing user from house in progress, 0%
            alertStateLiveData.postValue(
                ViewModelResult.Processing.forEvent(
                    eventProgressState,
                    1.0f,
                    "tag-remove-user"
                )
            )

            // Fetch the user house, really for the house ID
            val house = currentViewState.house
            val houseID = house.houseID
            if (houseID == null) {
                alertStateLiveData.postValue(
                    ViewModelResult.Failure.forEvent(
                        "Could not load the user house",
                        131,
                        "tag-remove-user"
                    )
                )
                return@launch
            }
            logger.info("Fetching latest user data")
            val syncedHouse = DatabaseSyncProxy.performHouseSync(getApplication(), houseID).await()

            // A failed house sync is reported with the same code as a missing house ID.
            if (syncedHouse == null) {
                alertStateLiveData.postValue(
                    ViewModelResult.Failure.forEvent(
                        "Could not load the user house",
                        131,
                        "tag-remove-user"
                    )
                )
                return@launch
            }
            // Reload the view state and apply it on the main thread
            val result = loadResult()
            withContext(Dispatchers.Main) {
                ViewStateUpdater(this@AccessControlViewModel, result)
            }

            logger.info("Fetching latest user data complete")

            // Our state is now: Fetching latest user data done
            alertStateLiveData.postValue(
                ViewModelResult.Processing.forEvent(
                    eventProgressState,
                    1.0f,
                    "tag-remove-user"
                )
            )

            // get the current user
            val currentUserId = currentViewState.currentUser

            // Only locks owned by the current user get their credentials deleted and get
            // re-synced.
            val locksUserHasAccessTo = currentViewState.locks
                    .filter { lock ->
                        lock.hasOwner(currentUserId)
                    }
            // If the user is not in the local database, credential deletion is skipped, but server
            // removal and lock syncs still run.
            val userToDelete = User.getFromDB(userId)

            try {
                // Background sync stays off while credentials are deleted and locks are synced.
                // The outer finally turns it back on even after an exception or the early return
                // on server failure.
                BackgroundSyncTask.setEnabled(false)
                if (userToDelete != null) {
                    val isCredentialOnly = !userToDelete.isCredentialOnlyForHouse(currentViewState.house)

                    // Remove all user credentials
                    locksUserHasAccessTo.forEach {lock ->
                        accessSaveManager.deleteCredentialsForUser(lock, userToDelete, isCredentialOnly)
                        // The managed connection is shut down after each lock's credentials are
                        // deleted, before the next lock is handled.
                        managedLockConnection.shutdownNow()
                    }
                }

                // Credential-only users have no server-side house membership to remove, so no
                // request is made. Progress still moves to 10%.
                if (currentViewState.isLockCredentialOnlyUser()) {
                    logger.debug("This manage user $userId is a credential only user, don't need to call remove user from house api")
                } else {
                    //Remove user from house.
                    val result = houseRepository.removeUserFromHouse(userId = userId, houseId = currentViewState.house.houseID)

                    when (result) {
                        is AuResult.Failure -> {
                            val cause = result.error
                            logger.warn("Error attempting to remove user from the server", cause)

                            val errorCode = DefaultSupplementalErrorCodeMapper.invoke(cause)

                            val exception = ViewModelException(OperationType.EVENT, cause, errorCode)
                            alertStateLiveData.postValue(ViewModelResult.Failure(exception))
                            // Returning here skips the close below and the final house sync. Only
                            // the outer finally still runs.
                            return@launch
                        }
                        is AuResult.Success -> {
                            val removeUserResponse = result.value
                            handleRemoveUserResult(removeUserResponse)
                        }
                    }
                }

                // Our state is now: Removing user from house done, 10%
                eventProgressState += 0.1f
                alertStateLiveData.postValue(
                    ViewModelResult.Processing.forEvent(
                        eventProgressState,
                        1.0f,
                        "tag-remove-user"
                    )
                )

                logger.debug("SYNC START");
                // We sync each lock one by one
                // Split the remaining progress evenly between the locks
                val divider: Int = locksUserHasAccessTo.size
                // Remaining progress is split evenly across the locks. For example, at 0.1 with 3
                // locks each step is 0.3, so the last lock brings progress to 1.0. With no locks
                // the quotient is infinite, but the loop below never adds it.
                val increment = (1.0f - eventProgressState) / divider

                locksUserHasAccessTo.forEach { lockToSync ->
                    //Force a lock sync
                    logger.debug("Sync: ${lockToSync.getID()}");
                    try {
                        // The previous lock's finally turned background sync back on, so it is
                        // turned off again before each connection.
                        BackgroundSyncTask.setEnabled(false)
                        val connectionResult = managedLockConnection.open(lockToSync)
                        if (connectionResult is AuResult.Success) {
                            logger.debug("connected");
                            val result = lockToSync.syncLockNow()
                            if (result) {
                                logger.debug("synced");
                            } else {
                                logger.debug("not synced");
                                logger.error("Failed to sync lock")
                            }
                        } else if (connectionResult is AuResult.Failure) {
                            logger.debug("not connected, because of " + connectionResult.error);
                        }
                    } finally {
                        BackgroundSyncTask.setEnabled(true)
                        // Enable background sync tasks and disconnect
                        managedLockConnection.close()

                        // Progress advances whether or not the lock connected or synced, so the
                        // bar still reaches 1.0 after the last lock.
                        eventProgressState += increment
                        alertStateLiveData.postValue(
                            ViewModelResult.Processing.forEvent(
                                eventProgressState,
                                1.0f,
                                "tag-remove-user"
                            )
                        )
                    }
                }
            } finally {
                BackgroundSyncTask.setEnabled(true)
            }
            managedLockConnection.close()

            // Our state is now: sync lock data done, 100%
            // Refresh the house data.
            DatabaseSyncProxy.performHouseSync(getApplication(), currentViewState.house.houseID).await()

            // All done. Finished process.
            alertStateLiveData.postValue(
                ViewModelResult.Processing.forEvent(
                    1.0f,
                    1.0f,
                    "tag-remove-user"
                )
            )

            // Don't show the standard alert if removing all credentials failed
            if (getCurrentAlertState() !is AlertState.ErrorRemovingAllCredential) {
                showRemoveUserAlert(currentViewState.house, userId)
            }
        }
    }
}
