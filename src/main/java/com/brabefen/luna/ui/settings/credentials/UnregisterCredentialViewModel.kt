/*
 * Loads one credential of a given type for a managed user on a lock and then removes it from the
 * lock through an executor chosen by that type. Progress is reported through two LiveData values.
 * Construction turns background sync off and starts the load, and onCleared turns sync back on and
 * shuts down the lock connection. loadCredential fills lock, user and house and posts the first
 * matching credential. unregisterCredential reads those values back, so it only gets past its
 * checks once credential holds SUCCESS data.
 */
package com.brabefen.luna.ui.settings.credentials

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.model.livedata.Status
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.core.CoreExecutor.ExecutorStatus
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * lockId, managedUserId and credentialType are assisted arguments supplied by the caller, while
 * the repositories below are field-injected.
 */
@HiltViewModel(assistedFactory = com.brabefen.luna.ui.settings.credentials.UnregisterCredentialViewModelFactory::class)
class UnregisterCredentialViewModel @AssistedInject constructor(
    @Assisted("lockId") private val lockId: String,
    @Assisted("managedUserId") private val managedUserId: String,
    @Assisted val credentialType: CredentialType
) : ViewModel() {

    /**
     * As a field-injected lateinit, this is not yet set while the constructor and init block run.
     */
    @Inject
    lateinit var credentialRepository: CredentialRepository

    /**
     * Written by loadCredential. It stays null until the load finishes, or if the lock is missing
     * from the database, and unregisterCredential treats null as failure.
     */
    var lock: Lock? = null

    /**
     * Assigned only when both the user and the house are found. Reading it earlier throws, and
     * unregisterCredential's catch turns that into STATUS_FAIL.
     */
    private lateinit var user: User

    @Inject
    lateinit var houseRepository: HouseRepository

    private lateinit var house: House

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * A single connection is shared by both removal paths through PreferConnect and is shut down
     * in onCleared.
     */
    private val connection = ManagedLockConnection()

    /**
     * Starts at STEP_PREPARE and is written with postValue from IO threads, so observers see
     * values on the main thread.
     */
    val unregisterCredentialStatus = MutableLiveData(UnregisterCredentialStatus.STEP_PREPARE)

    /**
     * Starts as LOADING so the UI can wait until loadCredential posts SUCCESS or ERROR.
     */
    val credential = MutableLiveData<Resource<Credential>>(Resource(Status.LOADING, null, "loading data now "))

    init {
        // Background sync stays off for this ViewModel's lifetime, and onCleared re-enables it.
        BackgroundSyncTask.setEnabled(false)
        loadCredential(credentialType)
    }

    private fun loadCredential(credentialType: CredentialType) {
        // The repository and database reads run on the IO dispatcher.
        viewModelScope.async(Dispatchers.IO) {
            // Waits for the main thread's current work: the repositories are injected only after
            // the constructor, which starts this load, has returned.
            withContext(Dispatchers.Main) {}
            val currentCredentialList =
                credentialRepository.getCredentialByTypeAndUserId(lockId, managedUserId, credentialType)

            // Only the first credential in the list is used. For example, if the user has two RF
            // credentials, the first is shown and later removed. A Failure or an empty list posts
            // ERROR.
            if (currentCredentialList is AuResult.Success && currentCredentialList.value.isNotEmpty()
            ) {
                lock = lockRepository.lockFromDB(lockId)

                // query the user by user accountId
                val findUserInDB = User.getFromDB(managedUserId)
                // This runs before the lock null check, so a missing lock passes a null houseID
                // here.
                val findHouseInDB = houseRepository.houseFromDB(lock?.houseID)

                if (findUserInDB != null && findHouseInDB != null) {
                    user = findUserInDB
                    house = findHouseInDB

                    // The user and house were found here, but a missing lock still ends in ERROR
                    // rather than SUCCESS.
                    if (lock != null) {
                        credential.postValue(
                            Resource(Status.SUCCESS, currentCredentialList.value.first(), "success")
                        )
                    } else {
                        LOG.debug(" Query local data fail { null }")

                        credential.postValue(
                            Resource(Status.ERROR, null, "fail query the credential by id ")
                        )
                    }
                } else {
                    credential.postValue(Resource(Status.ERROR, null, "fail query the user or house"))
                }
            } else {
                LOG.debug("get credential by type and userId fail { null }")
                credential.postValue(Resource(Status.ERROR, null, "get credential by type and userId fail"))
            }
        }
    }

    fun unregisterCredential() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // credential Selected
                val selectedCredential = credential.value!!.data!!

                val currentLock = lock

                LOG.debug("begin to unregister credential must not null ,because is not null this method can be call ")

                // A negative slot is rejected before any executor or connection is created.
                if (currentLock == null || selectedCredential.slot < 0) {
                    LOG.error("query the credential or lock from data base fail ")
                    unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_FAIL)
                    return@launch
                }

                // The callback may post STATUS_UNREGISTER_SUCCESS while the executor is still
                // running. The final status posted afterwards replaces it, and if both posts land
                // before the main thread runs, LiveData delivers only the last one.
                val unregisterCredentialResult = when (credentialType) {
                    CredentialType.RF -> {
                        unregisterRfid(
                            currentLock,
                            selectedCredential
                        ) { status, _ ->

                            when (status) {
                                ExecutorStatus.DELETE_SUCCESS -> {
                                    LOG.debug("remove success ")
                                    unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_UNREGISTER_SUCCESS)
                                }

                                else -> {
                                    LOG.debug(" the state is  {}", status)
                                }
                            }
                        }
                    }

                    CredentialType.FINGER -> {
                        unregisterFingerprint(
                            currentLock,
                            selectedCredential
                        ) { status, _ ->
                            when (status) {
                                ExecutorStatus.DELETE_SUCCESS -> {
                                    LOG.debug("remove success ")
                                    unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_UNREGISTER_SUCCESS)
                                }

                                else -> {
                                    LOG.debug(" the state is  {}", status)
                                }
                            }
                        }
                    }

                    else -> {
                        LOG.error(" this type error for unregister flow ")
                        unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_FAIL)
                        return@launch
                    }
                }
                when (unregisterCredentialResult) {
                    is AuResult.Success -> {
                        LOG.debug("unregister {} success ", credentialType)
                        // Whether the user's credential serves only this house decides which of
                        // the two success statuses the UI receives.
                        val isCredentialOnlyForHouse = user.isCredentialOnlyForHouse(house)
                        if (isCredentialOnlyForHouse) {
                            unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_CREDENTIAL_ONLY_SUCCESS)
                        } else {
                            unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_SUCCESS)
                        }
                        return@launch
                    }

                    is AuResult.Failure -> {
                        LOG.error(
                            "unregister credential {} got an error  e {} ",
                            credentialType,
                            unregisterCredentialResult.error.message
                        )
                        // The error message is logged only, and the UI sees just STATUS_FAIL.
                        unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_FAIL)
                    }
                }
            } catch (ex: java.lang.Exception) {
                // Covers the null data and uninitialized user or house cases above, as well as
                // exceptions thrown by the executors.
                LOG.error(ex.message)
                unregisterCredentialStatus.postValue(UnregisterCredentialStatus.STATUS_FAIL)
            }
        }
    }

    /**
     * Creates an executor manager for the lock and runs a fingerprint clear-credential executor on
     * it. Each ExecutorStatus is forwarded to stateLog, and the manager's AuResult is returned.
     */
    private suspend fun unregisterFingerprint(
        lock: Lock,
        credentialRemove: Credential,
        stateLog: (ExecutorStatus, Credential) -> Unit
    ): AuResult<Boolean> {
        val appEntryPoint = Injector.getAppEntryPoint()
        return appEntryPoint.executorManagerFactory()
            .create(lock)
            .execute(
                appEntryPoint
                    .fingerprintCoreExecutorFactory()
                    .create(
                        ExecutorType.ClearCredential(
                            credentialRemove,
                            lock,
                            TransportMode.Seamless.PreferConnect(connection)
                        )
                    ),
                stateLog
            )
    }

    /**
     * Identical to unregisterFingerprint except that the core executor comes from the RFID
     * factory.
     */
    private suspend fun unregisterRfid(
        lock: Lock,
        credentialRemove: Credential,
        stateLog: (ExecutorStatus, Credential) -> Unit
    ): AuResult<Boolean> {
        val appEntryPoint = Injector.getAppEntryPoint()
        return appEntryPoint.executorManagerFactory()
            .create(lock)
            .execute(
                appEntryPoint
                    .rfidCoreExecutorFactory()
                    .create(
                        ExecutorType.ClearCredential(
                            credentialRemove,
                            lock,
                            TransportMode.Seamless.PreferConnect(connection)
                        )
                    ),
                stateLog
            )
    }

    /**
     * Sync is re-enabled and the connection shut down before the superclass clears viewModelScope.
     */
    override fun onCleared() {
        BackgroundSyncTask.setEnabled(true)
        connection.shutdownNow()
        super.onCleared()
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(UnregisterCredentialViewModel::class.java)

        /**
         * Nested in the companion object, so the class refers to it without qualification.
         * STATUS_UNREGISTER_SUCCESS comes from the executor callback, while the other success and
         * fail values come from unregisterCredential's result handling.
         */
        enum class UnregisterCredentialStatus {
            STEP_PREPARE,
            STATUS_UNREGISTER_SUCCESS,
            STATUS_SUCCESS,
            STATUS_FAIL,
            STATUS_CREDENTIAL_ONLY_SUCCESS
        }
    }

    /**
     * Passes its three constructor values straight to the ViewModel constructor.
     */
    class UnregisterCredentialViewModelFactory(
        val lockId: String,
        private val managedUserId: String,
        val credentialType: CredentialType
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked, so this factory builds an UnregisterCredentialViewModel
         * whatever class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return UnregisterCredentialViewModel(lockId, managedUserId, credentialType) as T
        }
    }
}
