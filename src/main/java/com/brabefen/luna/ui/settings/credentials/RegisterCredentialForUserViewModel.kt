package com.brabefen.luna.ui.settings.credentials

import androidx.annotation.IdRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.core.CoreExecutor
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * The registration of one credential (a fingerprint or an RFID card the lock reads itself) for a user on a lock:
 * the lock's Bluetooth link is opened first, then the credential is loaded through its kind's [CoreExecutor] (server
 * intent, the lock's learn mode, server commit), each step reported in [registerCredentialStatus].
 * The lock and user come from the access page ([setLockAndUser]) or, when inviting, from the lock and contact choosers.
 */
@HiltViewModel
class RegisterCredentialForUserViewModel @Inject constructor(
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    var credentialType: CredentialType? = null
        private set
    var selectLock: Lock? = null
        private set
    private var user: User? = null
    private var isInvite = false
    private var registerJob: Job? = null
    private val lockConnection = ManagedLockConnection()

    val bleStatus = MutableLiveData<BleStatus>()
    val registerCredentialStatus = MutableLiveData<RegisterCredentialStatus>()
    val registeredCredentialLiveData = MutableLiveData<Credential>()

    fun setInitializedData(isInvite: Boolean, credentialType: CredentialType) {
        this.isInvite = isInvite
        this.credentialType = credentialType
    }

    /** Reads the lock and the user from the database and opens the lock's link; Failure when either is missing. */
    fun setLockAndUser(lockId: String, userId: String): LiveData<AuResult<Lock>> = liveData(dispatcher) {
        val lock = lockRepository.lockFromDB(lockId)
        val user = User.getFromDB(userId)
        if (lock == null || user == null) {
            emit(AuResult.Failure(IllegalStateException("lock $lockId or user $userId is not stored")))
        } else {
            this@RegisterCredentialForUserViewModel.user = user
            setLockSelected(lock)
            emit(AuResult.Success(lock))
        }
    }

    fun setUserLiveData(user: User) {
        this.user = user
    }

    fun setLockSelected(lock: Lock) {
        selectLock = lock
        // Palms and faces are learnt on the interactive pages, which open their own link to the lock.
        if (credentialType != CredentialType.PALM && credentialType != CredentialType.FACE) connect(lock)
    }

    fun setRegisterCredentialStatus(status: RegisterCredentialStatus) {
        registerCredentialStatus.value = status
    }

    private fun connect(lock: Lock) {
        viewModelScope.launch(dispatcher) {
            val opened = lockConnection.open(lock)
            bleStatus.postValue(if (opened is AuResult.Success) BleStatus.BLE_ENABLE else BleStatus.BLE_DISABLE)
        }
    }

    /** Drops the lock's link and opens it again. */
    fun restartBLEConnection() {
        lockConnection.shutdownNow()
        bleStatus.value = BleStatus.BLE_DISABLE
        selectLock?.let(::connect)
    }

    fun hasStartedRegisterFlow(): Boolean = registerJob?.isActive == true

    /** Starts the registration and answers the page that follows it: the result page. */
    fun nextCodePage(): LiveData<AuResult<NavClass>> {
        val lock = selectLock
        val user = user
        val type = credentialType
        // The result page tells of fingerprints and RFID cards only.
        if (lock == null || user == null || (type != CredentialType.FINGER && type != CredentialType.RF) || hasStartedRegisterFlow()) {
            return MutableLiveData(AuResult.Failure(IllegalStateException("no lock or user, a $type credential, or already registering")))
        }
        register(lock, user, type == CredentialType.FINGER)
        return MutableLiveData(AuResult.Success(NavClass(R.id.action_managerRegisterCredentialFragment_to_registerCredentialResultFragment, R.id.register_credential_nav_host_fragment)))
    }

    private fun register(lock: Lock, user: User, finger: Boolean) {
        registerCredentialStatus.value = RegisterCredentialStatus.STATUS_CREATE_TO_SERVER
        registerJob = viewModelScope.launch(dispatcher) {
            var sentToLock = false
            val job = ExecutorType.LoadIntentCommit.Credential(lock, user, TransportMode.BLEOnly(lockConnection), isInvite)
            val executor = if (finger) {
                Injector.getAppEntryPoint().fingerprintCoreExecutorFactory().create(job)
            } else {
                Injector.getAppEntryPoint().rfidCoreExecutorFactory().create(job)
            }
            val result = Injector.getAppEntryPoint().executorManagerFactory().create(lock).execute(executor) { status, credential ->
                when (status) {
                    CoreExecutor.ExecutorStatus.LOAD_INTENT_SUCCESS -> {
                        sentToLock = true
                        registerCredentialStatus.postValue(RegisterCredentialStatus.STATUS_TWO_SEND_COMMAND_TO_LOCK)
                    }
                    CoreExecutor.ExecutorStatus.LOAD_SUCCESS -> {
                        registerCredentialStatus.postValue(RegisterCredentialStatus.STATUS_FOUR_SUBMIT_SUCCESS)
                        registeredCredentialLiveData.postValue(credential)
                    }
                    else -> LOG.debug("registration step {}", status)
                }
            }
            if (result is AuResult.Failure) {
                LOG.warn("registering a {} credential on {} failed: {}", credentialType, lock.id, result.error.message)
                registerCredentialStatus.postValue(
                    when {
                        !sentToLock && result.error.findCause<HttpException>() != null -> RegisterCredentialStatus.STATUS_FAIL_API
                        sentToLock && result.error.findCause<TimeoutException>() != null -> RegisterCredentialStatus.STATUS_BLE_FAIL_TIMEOUT
                        else -> RegisterCredentialStatus.STATUS_FAIL_OTHERS
                    }
                )
            }
        }
    }

    /** FINISH once the credential is registered; after a failure an invite goes back to the lock choice, a user's page closes. */
    fun finishOrRetry(): LiveData<LastStep> = MutableLiveData(
        when (registerCredentialStatus.value) {
            RegisterCredentialStatus.STATUS_FOUR_SUBMIT_SUCCESS, RegisterCredentialStatus.STATUS_SUCCESS, RegisterCredentialStatus.STATUS_FINISH -> LastStep.FINISH
            else -> if (isInvite) LastStep.RETRY else LastStep.FINISH
        }
    )

    override fun onCleared() {
        lockConnection.shutdownNow()
        super.onCleared()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(RegisterCredentialForUserViewModel::class.java)

        private inline fun <reified T : Throwable> Throwable.findCause(): T? =
            generateSequence(this) { it.cause }.filterIsInstance<T>().firstOrNull()

        enum class RegisterCredentialStatus {
            STATUS_PREPARE,
            STATUS_CREATE_TO_SERVER,
            STATUS_TWO_SEND_COMMAND_TO_LOCK,
            STATUS_THREE_SUBMIT_TO_SERVER,
            STATUS_FOUR_SUBMIT_SUCCESS,
            STATUS_SUCCESS,
            STATUS_FINISH,
            STATUS_BLE_FAIL_TIMEOUT,
            STATUS_BLE_FAIL_DUPLICATE_RFID,
            STATUS_FAIL_API,
            STATUS_FAIL_OTHERS,
        }

        enum class BleStatus { BLE_ENABLE, BLE_DISABLE }

        enum class LastStep { FINISH, RETRY }

        data class NavClass(@IdRes val navigationRes: Int, @IdRes val navigationContent: Int)
    }
}
