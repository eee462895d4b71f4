package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.core.CoreExecutor
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialErrorType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * A palm (or face) taught to the lock while the person stands at it: the lock's Bluetooth link is opened on the
 * prepare page, the guide page tells what to do, and on the registering page the credential goes through the palm's
 * [CoreExecutor] (server intent, the lock's learn mode, server commit). Each step's outcome is an [Effect] the
 * fragment turns into a page.
 */
@HiltViewModel(assistedFactory = RegisterInteractiveCredentialViewModelFactory::class)
class RegisterInteractiveCredentialViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    @Assisted private val user: RegisterInteractiveCredentialUser,
    @Assisted private val credentialType: CredentialType,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    sealed class Effect {
        data class StartGetHelpActivity(val uri: Uri) : Effect()
        object StartPreparePage : Effect()
        object StartGuidePage : Effect()
        object StartRegisteringPage : Effect()
        object StartCompletePage : Effect()
        data class StartRenamePage(val slot: Int, val lockId: String, val userId: String) : Effect()
        data class StartRegisterErrorPage(val type: RegisterInteractiveCredentialErrorType) : Effect()
    }

    private val effects = Channel<Effect>(Channel.UNLIMITED)
    val effect: Flow<Effect> = effects.receiveAsFlow()

    private val lockConnection = ManagedLockConnection()
    private var lock: Lock? = null
    private var registerJob: Job? = null
    private var registered: com.brabefen.luna.model.credential.Credential? = null

    /** Back to the prepare page (the guide's back, the error page's retry). */
    fun onInit() {
        effects.trySend(Effect.StartPreparePage)
    }

    /** Opens the lock's Bluetooth link; the guide follows once it is up. */
    fun connectLock() {
        viewModelScope.launch(dispatcher) {
            val lock = lock ?: lockRepository.lockFromDB(lockId)
            val opened = lock?.let { lockConnection.open(it) }
            if (lock == null || opened !is AuResult.Success) {
                LOG.warn("no Bluetooth link to lock {}: {}", lockId, (opened as? AuResult.Failure)?.error?.message)
                effects.send(Effect.StartRegisterErrorPage(RegisterInteractiveCredentialErrorType.BLE))
            } else {
                this@RegisterInteractiveCredentialViewModel.lock = lock
                effects.send(Effect.StartGuidePage)
            }
        }
    }

    /** The person has read the guide and agreed: on to the registering page. */
    fun guideCheck() {
        effects.trySend(Effect.StartRegisteringPage)
    }

    /** The lock learns the credential; the completed page follows, or the error page. */
    fun startRegistering() {
        val lock = lock
        if (lock == null || registerJob?.isActive == true) return
        registerJob = viewModelScope.launch(dispatcher) {
            val person = when (user) {
                is RegisterInteractiveCredentialUser.ExistingUser -> User.getFromDB(user.userId)
                is RegisterInteractiveCredentialUser.InvitedUser -> User(user.firstName, user.lastName)
            }
            // Only palms have an executor: a face ends on the general error.
            if (person == null || credentialType != CredentialType.PALM) {
                LOG.warn("no {} registration for user {} on {}", credentialType, user, lockId)
                effects.send(Effect.StartRegisterErrorPage(RegisterInteractiveCredentialErrorType.GENERAL))
                return@launch
            }
            var sentToLock = false
            val job = ExecutorType.LoadIntentCommit.Credential(lock, person, TransportMode.BLEOnly(lockConnection),
                user is RegisterInteractiveCredentialUser.InvitedUser)
            val executor = Injector.getAppEntryPoint().palmCoreExecutorFactory().create(job)
            val result = Injector.getAppEntryPoint().executorManagerFactory().create(lock).execute(executor) { status, credential ->
                when (status) {
                    CoreExecutor.ExecutorStatus.LOAD_INTENT_SUCCESS -> sentToLock = true
                    CoreExecutor.ExecutorStatus.LOAD_SUCCESS -> registered = credential
                    else -> LOG.debug("registration step {}", status)
                }
            }
            if (result is AuResult.Failure) {
                LOG.warn("registering a {} on {} failed: {}", credentialType, lockId, result.error.message)
                val http = generateSequence(result.error) { it.cause }.any { it is HttpException }
                effects.send(Effect.StartRegisterErrorPage(
                    if (!sentToLock && http) RegisterInteractiveCredentialErrorType.NETWORK else RegisterInteractiveCredentialErrorType.GENERAL
                ))
            } else {
                effects.send(Effect.StartCompletePage)
            }
        }
    }

    /** The completed page's next: the registered credential is named. */
    fun onComplete() {
        val credential = registered ?: return
        effects.trySend(Effect.StartRenamePage(credential.slot, credential.lockID, credential.user.userId.orEmpty()))
    }

    override fun onCleared() {
        lockConnection.shutdownNow()
        super.onCleared()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RegisterInteractiveCredentialViewModel::class.java)
    }
}
