/*
 * Drives a screen that lists one user's credentials of one type on one lock. It loads the list
 * from the access-control backend, checks whether a new credential slot is free, and removes a
 * credential by running a lock executor. The lock id, user id and credential type come from the
 * SavedStateHandle at construction. Every operation reports through a single MutableStateFlow of
 * ViewModelResult, going from Processing to Success or Failure. Failures are mapped to a
 * MultiCredentialException kept in lastError, which handleErrorAndRetry reads to rerun the list
 * load or the slot check; initUserState must succeed before unregisterCredential, since it sets
 * the lock used for removal.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.network.http.isHttpServerError
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.core.CoreExecutor
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialListResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.MultiCredentialException
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.KTLOG
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.util.orDefault
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Hilt supplies the repositories, the SavedStateHandle holding the navigation arguments, and the
 * IO dispatcher that every coroutine launched here runs on.
 */
@HiltViewModel
class CredentialListViewModel @Inject constructor(
    val accessControlRepository: AccessControlRepository,
    val lockRepository: LockRepository,
    private val credentialRepository: CredentialRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Each of the three arguments is required: a missing key makes construction throw
     * IllegalArgumentException, so the view model cannot exist without a lock id, a user id and a
     * credential type.
     */
    private val lockId = savedStateHandle.get<String>("com.brabefen.lock_extras_key") ?: throw IllegalArgumentException("missing lockId")
    private val userId = savedStateHandle.get<String>("com.brabefen.user_extras_key") ?: throw IllegalArgumentException("missing userId")
    private val credentialType = savedStateHandle.get<CredentialType>("com.brabefen.credential_extras_key") ?: throw IllegalArgumentException("missing credentialType")
    // return to credential list page with positive notification banner.
    var tempPositiveBannerShow: Boolean = false

    /**
     * To track the state of the view model.
     */
    private val mutableViewState: MutableStateFlow<ViewModelResult<ViewState>> =
        MutableStateFlow(ViewModelResult.Success.forEvent(ViewState.Initialization))

    /**
     * The StateFlow of the view model.
     */
    val viewState: StateFlow<ViewModelResult<ViewState>> = mutableViewState.asStateFlow()

    /**
     * Set only by initUserState after both lookups succeed; reading user or lock before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var user: User
    private lateinit var lock: Lock
    /**
     * Every removal's transport mode receives this same instance, and onCleared shuts it down.
     */
    private val lockConnection = ManagedLockConnection()

    /**
     * Written by the failure handlers and read by handleErrorAndRetry to choose which call to
     * repeat. Nothing resets it on success, so it keeps the most recent failure until another
     * failure replaces it.
     */
    private var lastError: MultiCredentialException? = null

    /**
     * Holds the credential matched by id in the latest unregisterCredential call.
     */
    private lateinit var credentialData: Credential

    /**
     * Types of processing for credential list provider.
     */
    enum class CredentialListProcessingType {
        /**
         * Tags the Processing state with the running call; the Refresh variant is used when
         * getCredentialList is called with refresh = true.
         */
        GetMultiCredentialProcess,
        GetMultiCredentialProcessRefresh,
        CheckSlotForCredentialProcess,
        DeleteCredentialProcess,
    }

    /**
     * Commands to set new view state.
     */
    sealed class ViewState {
        /**
         * Emitted only when the filtered list has at least one entry; an empty result emits
         * EmptyCredentialList instead.
         */
        data class GetMultiCredential(val credentialList: List<CredentialResponse>) : ViewState()
        /**
         * Built by initUserState, where the negative banner flag is always false and the positive
         * flag is copied from tempPositiveBannerShow.
         */
        data class InitViewState(
            val isOwner: Boolean,
            val tempPositiveBannerShow: Boolean,
            val tempNegativeBannerShow: Boolean,
        ) : ViewState()

        data object Initialization : ViewState()
        data object DeleteCredentialSuccess : ViewState()
        data object GoToAddCredential : ViewState()
        data object EmptyCredentialList : ViewState()
    }

    /**
     * Classifies a list-load failure by its cause, not by the error itself, because
     * getCredentialList wraps a thrown exception so that the original ends up in cause. For
     * example, an HttpException cause whose code isHttpServerError accepts gives
     * GetMultiCredentialServerError. Any other HTTP code, or a cause that is null or of another
     * type, gives GetMultiCredentialError.
     */
    private fun handleGetCredentialListFailure(error: Throwable) {
        when (error.cause) {
            is UnknownHostException -> {
                lastError = MultiCredentialException.GetMultiCredentialNetworkError
                mutableViewState.update {
                    ViewModelResult.Failure.forEvent(error.message, lastError!!)
                }
            }
            is HttpException -> {
                if (isHttpServerError((error.cause as HttpException).code())) {
                    lastError = MultiCredentialException.GetMultiCredentialServerError
                    mutableViewState.update {
                        ViewModelResult.Failure.forEvent(error.message, lastError!!)
                    }
                } else {
                    lastError = MultiCredentialException.GetMultiCredentialError
                    mutableViewState.update {
                        ViewModelResult.Failure.forEvent(error.message, lastError!!)
                    }
                }
            }
            else -> {
                lastError = MultiCredentialException.GetMultiCredentialError
                mutableViewState.update {
                    ViewModelResult.Failure.forEvent(error.message, lastError!!)
                }
            }
        }
    }

    /**
     * Uses the same mapping as list loads, with two client codes that get their own errors. For an
     * HTTP cause that isHttpServerError does not accept, 409 gives the lock upper-limit error and
     * 428 gives the credential upper-limit error; any other code gives CheckSlotError.
     * handleErrorAndRetry does not retry the two limit errors.
     */
    private fun handleCheckSlotFailure(error: Throwable) {
        when (error.cause) {
            is UnknownHostException -> {
                lastError = MultiCredentialException.CheckSlotNetworkError
                mutableViewState.update {
                    ViewModelResult.Failure.forEvent(error.message, lastError!!)
                }
            }
            is HttpException -> {
                if (isHttpServerError((error.cause as HttpException).code())) {
                    lastError = MultiCredentialException.CheckSlotServerError
                    mutableViewState.update {
                        ViewModelResult.Failure.forEvent(error.message, lastError!!)
                    }
                } else {
                    when ((error.cause as HttpException).code()) {
                        409 -> {
                            lastError = MultiCredentialException.CheckSlotForLockUpperLimitError
                            logger.error("Slot for lock reaches upper limit")
                            mutableViewState.update {
                                ViewModelResult.Failure.forEvent(error.message, lastError!!)
                            }
                        }
                        428 -> {
                            lastError = MultiCredentialException.CheckSlotForCredentialUpperLimitError
                            logger.error("Slot for credential reaches upper limit")
                            mutableViewState.update {
                                ViewModelResult.Failure.forEvent(error.message, lastError!!)
                            }
                        }
                        else -> {
                            lastError = MultiCredentialException.CheckSlotError
                            mutableViewState.update {
                                ViewModelResult.Failure.forEvent(error.message, lastError!!)
                            }
                        }
                    }
                }
            }
            else -> {
                lastError = MultiCredentialException.CheckSlotError
                mutableViewState.update {
                    ViewModelResult.Failure.forEvent(error.message, lastError!!)
                }
            }
        }
    }

    /**
     * Get the credential list from backend.
     */
    fun getCredentialList(refresh: Boolean = false) {
        // Refuses to start while another call is in Processing, unless that Processing state is
        // tagged INITIALIZATION; a refused call only logs and leaves the state unchanged.
        if (viewState.value is ViewModelResult.Processing && viewState.value.operationType != OperationType.INITIALIZATION) {
            logger.debug("Other api is calling")
            return
        }
        this.viewModelScope.launch(dispatcher) {
            mutableViewState.update {
                if (refresh) {
                    ViewModelResult.Processing.forEvent(CredentialListProcessingType.GetMultiCredentialProcessRefresh)
                } else {
                    ViewModelResult.Processing.forEvent(CredentialListProcessingType.GetMultiCredentialProcess)
                }
            }
            logger.debug("Get multi-credential list")
            // Up to two attempts one second apart; a failed attempt keeps the previous result.
            val maxAttempts = 2
            val retryDelayMillis = 1000L
            var attempt = 0
            var response: AuResult<CredentialListResponse>? = null
            var lastException: Throwable? = null
            // Trace: attempt 1 throws, attempt becomes 1 and the loop waits 1000 ms; attempt 2
            // returns Success and breaks. If both throw, attempt reaches 2 and the loop ends with
            // response still null. A Failure that is returned without throwing is also retried,
            // and it stays in response even if the next attempt throws.
            while (true) {
                try {
                    // The backend receives the type name in lower case, so FINGER becomes finger.
                    response = accessControlRepository.getMultiCredentialList(lockId, userId, credentialType.name.lowercase())
                    lastException = null
                    if (response is AuResult.Success) break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: InterruptedException) {
                    throw e
                } catch (e: Exception) {
                    KTLOG.warn("Execution Failed", e)
                    lastException = e
                }
                if (++attempt >= maxAttempts) break
                delay(retryDelayMillis)
            }
            // When every attempt threw, response is still null. The last exception is then mapped
            // to a Failure state, classified by the exception itself as the cause.
            val result = response ?: lastException.orDefault("Execution failed after $maxAttempts attempts")
                .let { AuResult.Failure(Exception(it.message, it)) }
            when (result) {
                is AuResult.Success -> {
                    // The response is filtered by credentialType through
                    // CredentialListResponse.getCredentialList, and an empty filtered list gives
                    // EmptyCredentialList rather than a GetMultiCredential with no entries.
                    if (CredentialListResponse.getCredentialList(result.value, credentialType).isEmpty()) {
                        logger.debug("Credential List is empty")
                        mutableViewState.update {
                            ViewModelResult.Success.forEvent(ViewState.EmptyCredentialList)
                        }
                    } else {
                        logger.debug("Update Credential List")
                        val credentialList = CredentialListResponse.getCredentialList(result.value, credentialType)
                        mutableViewState.update {
                            ViewModelResult.Success.forEvent(ViewState.GetMultiCredential(credentialList))
                        }
                    }
                }
                is AuResult.Failure -> {
                    logger.warn("get credential List error ${result.error.message}")
                    handleGetCredentialListFailure(result.error)
                }
            }
        }
    }

    /**
     * Error handling of retry.
     */
    fun handleErrorAndRetry() {
        // Only the three list errors and the three general slot errors rerun a call, with the list
        // reloaded as a non-refresh. The two slot upper-limit errors, the delete error and a null
        // lastError fall through to the log. A retry passes through the same Processing guard, so
        // it is dropped while another call is running.
        when (lastError) {
            is MultiCredentialException.GetMultiCredentialNetworkError, is MultiCredentialException.GetMultiCredentialServerError, is MultiCredentialException.GetMultiCredentialError -> {
                getCredentialList()
            }
            is MultiCredentialException.CheckSlotError, is MultiCredentialException.CheckSlotNetworkError, is MultiCredentialException.CheckSlotServerError -> {
                checkSlotForCredential()
            }
            else -> {
                logger.warn("doesn't need to retry ${lastError?.cause}")
            }
        }
    }

    /**
     * Get the user information.
     */
    fun initUserState() {
        // Background sync stays disabled from this call until onCleared turns it back on.
        BackgroundSyncTask.setEnabled(false)
        this.viewModelScope.launch(dispatcher) {
            // If either lookup returns null, the screen gets a Failure carrying
            // GetLockOrUserInfoError. This error is not stored in lastError, so
            // handleErrorAndRetry cannot repeat the initialisation.
            val getUser = User.getFromDB(userId)
            val getLock = lockRepository.lockFromDB(lockId)

            if (getUser != null && getLock != null) {
                user = getUser
                lock = getLock
                mutableViewState.update {
                    // Ownership is judged for the signed-in user from User.currentUser(), not for
                    // the user whose credentials are listed.
                    ViewModelResult.Success.forInitialization(
                        ViewState.InitViewState(
                            User.currentUser().isOwnerForLock(lock),
                            tempPositiveBannerShow,
                            false,
                        ),
                    )
                }
                // The positive banner is reported only once: the flag is copied into the state
                // above and then cleared, so a later initUserState reports false unless the flag
                // is set again.
                tempPositiveBannerShow = false
            } else {
                logger.error("user is null or lock is null")
                mutableViewState.update {
                    ViewModelResult.Failure.forInitialization("User is null or lock is null", MultiCredentialException.GetLockOrUserInfoError)
                }
            }
        }
    }

    /**
     * Check whether a slot is free before adding a credential.
     */
    fun checkSlotForCredential() {
        // Applies the same Processing guard as getCredentialList.
        if (viewState.value is ViewModelResult.Processing && viewState.value.operationType != OperationType.INITIALIZATION) {
            logger.debug("Other api is calling")
            return
        }
        viewModelScope.launch(dispatcher) {
            mutableViewState.update {
                ViewModelResult.Processing.forEvent(CredentialListProcessingType.CheckSlotForCredentialProcess)
            }
            logger.debug("Check slot for credential whether the upper limit is reached")
            // Success means a slot is free, and the UI is sent to the add-credential page through
            // GoToAddCredential.
            when (val result = accessControlRepository.checkSlotForCredential(lockId, userId, credentialType, true)) {
                is AuResult.Success -> {
                    logger.debug("Check slot success and go to add credential page")
                    mutableViewState.update {
                        ViewModelResult.Success.forEvent(ViewState.GoToAddCredential)
                    }
                }
                is AuResult.Failure -> {
                    logger.warn("Check slot for credential Error ${result.error.message}")
                    handleCheckSlotFailure(result.error)
                }
            }
        }
    }

    /**
     * Reset the state the view model.
     */
    fun reset() {
        // Replaces the current state, such as GoToAddCredential or DeleteCredentialSuccess, with
        // Initialization.
        mutableViewState.update {
            ViewModelResult.Success.forInitialization(ViewState.Initialization)
        }
    }

    /**
     * Remove the credential.
     *
     * @param credentialId is the id of the credential to be removed.
     */
    fun unregisterCredential(credentialId: String) {
        // No Processing guard runs here. The credential is fetched again from the repository and
        // matched by id. No match, a negative slot, an unsupported type, an uninitialised lock, a
        // repository failure or an executor failure all end in DeleteCredentialError.
        viewModelScope.launch(dispatcher) {
            mutableViewState.update {
                ViewModelResult.Processing.forEvent(CredentialListProcessingType.DeleteCredentialProcess)
            }
            when (val result = credentialRepository.getCredentialByTypeAndUserId(lockId, userId, credentialType)) {
                is AuResult.Success -> {
                    logger.debug("unregisterCredential: Get credential success")
                    val matchingCredential = result.value.find { it.id == credentialId }
                    if (matchingCredential != null) {
                        credentialData = matchingCredential

                        try {
                            // A negative slot is treated as a failure before any executor is
                            // created.
                            if (credentialData.slot < 0) {
                                handleDeleteCredentialFailure(Error("unregisterCredential: Query the credential or lock from database fail"))
                            } else {
                                // The callback only logs executor progress; the outcome comes from
                                // the returned AuResult.
                                val executorResult = executeCredentialRemoval(lock, credentialData) { executorStatus, credential ->
                                    onExecutorStatus(executorStatus, credential)
                                }
                                when (executorResult) {
                                    is AuResult.Success -> {
                                        logger.debug("unregisterCredential: Unregister credential success")
                                        mutableViewState.update {
                                            ViewModelResult.Success.forEvent(ViewState.DeleteCredentialSuccess)
                                        }
                                    }
                                    is AuResult.Failure -> {
                                        handleDeleteCredentialFailure(executorResult.error)
                                    }
                                }
                            }
                        } catch (error: Exception) {
                            handleDeleteCredentialFailure(error)
                        }
                    } else {
                        handleDeleteCredentialFailure(Error("unregisterCredential: credential not found in credential list"))
                    }
                }
                is AuResult.Failure -> {
                    handleDeleteCredentialFailure(result.error)
                }
            }
        }
    }

    /**
     * Logs DELETE_SUCCESS separately and every other status generically; it does not change the
     * view state.
     */
    private fun onExecutorStatus(status: CoreExecutor.ExecutorStatus, credential: Credential) {
        when (status) {
            CoreExecutor.ExecutorStatus.DELETE_SUCCESS -> {
                logger.debug("unregisterCredential: CoreExecutor callback DELETE_SUCCESS")
            }
            else -> {
                logger.debug("unregisterCredential: The state is  {}", status)
            }
        }
    }

    private suspend fun executeCredentialRemoval(lock: Lock, credentialRemove: Credential, runCallback: (CoreExecutor.ExecutorStatus, Credential) -> Unit): AuResult<Boolean> {
        // A new executor manager is created for the lock on every removal, while the transport
        // mode wraps the shared lockConnection.
        val executorManager = Injector.getAppEntryPoint().executorManagerFactory().create(lock)
        val transportMode = TransportMode.Seamless.PreferConnect(lockConnection)
        val managedCommand = ExecutorType.ClearCredential(credentialRemove, lock, transportMode)
        // Only FINGER and PALM have executor factories here. Any other type throws
        // IllegalArgumentException, which the catch in unregisterCredential turns into
        // DeleteCredentialError.
        val executor: CoreExecutor = when (credentialRemove.type) {
            CredentialType.FINGER -> Injector.getAppEntryPoint().fingerprintCoreExecutorFactory().create(managedCommand)
            CredentialType.PALM -> Injector.getAppEntryPoint().palmCoreExecutorFactory().create(managedCommand)
            else -> {
                throw IllegalArgumentException("${credentialRemove.type} is not a supported credential type")
            }
        }
        return executorManager.execute(executor, runCallback)
    }

    private fun handleDeleteCredentialFailure(error: Throwable) {
        logger.warn("handleDeleteCredentialFailure ${error.message}")
        // Every delete failure maps to the single DeleteCredentialError, whatever its cause, and
        // handleErrorAndRetry does not retry it.
        lastError = MultiCredentialException.DeleteCredentialError
        mutableViewState.update {
            ViewModelResult.Failure.forEvent(error.message, lastError!!)
        }
    }

    /**
     * Re-enables background sync and shuts down the shared lock connection before the ViewModel is
     * cleared; sync is re-enabled even if initUserState was never called.
     */
    override fun onCleared() {
        BackgroundSyncTask.setEnabled(true)
        lockConnection.shutdownNow()
        super.onCleared()
    }

    companion object {
        /**
         * One logger, named by the simple class name, is shared by all instances.
         */
        private val logger: Logger = LoggerFactory.getLogger(CredentialListViewModel::class.java.simpleName)
    }
}
