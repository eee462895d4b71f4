/*
 * Drives the screen where an entry code or an inside-door PIN is viewed, generated, validated,
 * saved, or switched between disabled and loaded for one user on one lock. Outside the setup flow,
 * construction loads the lock and user from the database, refreshes the lock and posts a series of
 * view states. Later calls such as saveEntryCode, validatePinCode and
 * reactivateDeactivateEntryCode read that loaded lock and user, so they depend on the load having
 * finished. Apart from checkEntryCode, results reach the UI through one LiveData of
 * ViewModelResult events, and a Processing value in it acts as a busy flag that makes several
 * actions return early. Writes to the lock go through EntryCodeSequenceDriverV2 over one shared
 * ManagedLockConnection, which is shut down when the view model is cleared.
 */
package com.brabefen.luna.ui.settings.accessManagement.entrycode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.ModuleEnrollmentStatus
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.entrycode.EntryCodeSequenceDriverV2
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.getPinLengthMaxByDefault
import com.brabefen.luna.utils.getPinLengthMinByDefault
import com.brabefen.luna.utils.getPinLengthRange
import com.brabefen.luna.utils.getPinPatternConditions
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.august.ble2.exceptions.BluetoothException

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull

import org.slf4j.LoggerFactory

/**
 * The four assisted values come from EntryCodeViewModelFactory; accessControlModelType is only
 * read to derive credentialType and is not stored. isSetupFlow decides whether init loads data,
 * and it changes several branches in saving and in PIN generation.
 */
@HiltViewModel(assistedFactory = EntryCodeViewModelFactory::class)
class EntryCodeViewModel @AssistedInject constructor(
    @Assisted("isSetupFlow") private val isSetupFlow: Boolean,
    @Assisted("lockId") private val lockId: String,
    @Assisted("userId") private val userId: String,
    @Assisted("hasPin") private val hasPin: Boolean,

    private val lockRepository: LockRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val keypadRepository: KeypadRepository,
    private val apiClient: BrabeFenAPIClientWrapper,
    private val accessControlRepository: AccessControlRepository,
    @Assisted accessControlModelType: AccessControlModelType,

    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    companion object {
        /**
         * Passed as the default argument to the lock's pin-length helpers (getPinLengthRange,
         * getPinLengthMinByDefault, getPinLengthMaxByDefault).
         */
        const val DEFAULT_PIN_LENGTH = 5

        private val logger = LoggerFactory.getLogger(EntryCodeViewModel::class.java)
    }

    /**
     * Assigned only inside getEntryCodeGetterProperties; any member that reads it, including
     * pinLengthRange and pinLengthHelpRes, throws if called before that coroutine has set it.
     * validatePinCode checks isLockInitialized first, but most other public actions read it
     * without that check.
     */
    private lateinit var lock: Lock

    /**
     * Public and set in the same load as lock, right after it; getPinCodeDisabled and the name and
     * picture getters below throw until then.
     */
    lateinit var user: User

    /**
     * The same connection object is handed to both the reactivate/deactivate push and the save
     * push; onCleared shuts it down.
     */
    private val connection = ManagedLockConnection()

    /**
     * Any model type other than the two listed maps to NONE. NONE then takes the entry-code branch
     * of each resource getter below and falls through to the logging branch in validatePinCode.
     */
    private val credentialType = when (accessControlModelType) {
        AccessControlModelType.TYPE_INSIDE_DOOR_PIN -> CredentialType.INSIDE_DOOR_PIN
        AccessControlModelType.TYPE_ENTRYCODE -> CredentialType.PIN
        else -> CredentialType.NONE
    }

    /**
     * Read from the lock on each access, so it needs lock to be loaded. first is used as the
     * minimum and second as the maximum length, as postPinLengthError and saveEntryCode show.
     */
    val pinLengthRange: Pair<Int, Int> get() = lock.getPinLengthRange(DEFAULT_PIN_LENGTH)

    // String resource ids, one for inside door pins and one for entry codes
    private val titleRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087018
            else -> 2132086992
        }
    /**
     * For entry codes the id depends on whether the range is a single length: a range of (6, 6)
     * picks the first id and (4, 8) the second. Inside-door PINs ignore the range.
     */
    private val pinLengthHelpRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087015
            else -> if (pinLengthRange.first == pinLengthRange.second) {
                2132086977
            } else {
                2132086976
            }
        }
    private val subtitleRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087022
            else -> 2132086996
        }
    private val descriptionRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087023
            else -> 2132086997
        }
    private val saveLabelRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087020
            else -> 2132086994
        }
    private val cancelLabelRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087021
            else -> 2132086995
        }

    private val addTitleRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087016
            else -> 2132086980
        }

    private val addMessageRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087017
            else -> 2132086982
        }

    private val enabledLabelRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132086453
            else -> 2132086452
        }

    private val disabledLabelRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132086552
            else -> 2132086551
        }

    private val noticeRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132085741
            else -> 2132085738
        }

    private val quitTitleRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132083670
            else -> 2132083669
        }

    private val quitMessageRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132083679
            else -> 2132083677
        }

    private val hintRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132087019
            else -> 2132086993
        }

    private val setupIntroRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132086447
            else -> 2132086446
        }

    /**
     * Public counterpart of allowedDigitsHintRes, returning the same id for each credential type.
     */
    val warningTextAboutAllowedDigits: Int
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132083678
            else -> 2132084631
        }

    private val allowedDigitsHintRes
        get() = when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> 2132083678
            else -> 2132084631
        }

    /**
     * Maps the disabled flag of a saved credential to one of the two label ids, so
     * getPinCodeDisabled can post a button label together with the state.
     */
    private fun buttonLabelRes(disabled: Boolean) = when (disabled) {
        true -> disabledLabelRes
        false -> enabledLabelRes
    }

    private val lockName get() = lock.name

    private val firstName get() = user.firstName

    private val pictureUrl get() = user.pictureUrl

    /**
     * Set to true by the background load when the server reports the Wi-Fi warning for this lock,
     * and not reset afterwards. saveEntryCode refuses module saves while it is true; until the
     * load reaches that step it stays false.
     */
    private var wifiWarningRequired = false

    /**
     * Filled once in getEntryCodeGetterProperties. saveEntryCode and reactivateDeactivateEntryCode
     * read a fresh local with the same name instead, so this field keeps the value from the
     * initial load and is read only by checkEntryCode.
     */
    private var savedCredential: Credential? = null
    /**
     * Holds the credential last built for pushing to the lock by reactivateDeactivateEntryCode or
     * saveEntryCode. It is kept after the push, so checkEntryCode compares against it.
     */
    private var pendingCredential: Credential? = null

    /**
     * Carries the states, errors and Processing markers. Actions check whether the current value
     * is Processing before they start a second lock or server operation.
     */
    private val mutableViewState = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState get() = mutableViewState as LiveData<ViewModelResult<ViewState>>

    /**
     * BackgroundSyncTask is switched off for the view model's lifetime and switched back on in
     * onCleared. In the setup flow nothing is loaded here, so getEntryCodeGetterProperties has to
     * be called before anything that reads lock or user.
     */
    init {
        BackgroundSyncTask.setEnabled(false)

        if (isSetupFlow.not()) getEntryCodeGetterProperties()
    }

    /**
     * Sets the value on the main thread instead of using postValue. Several postValue calls made
     * before the main thread runs can be merged, so observers would see only the last one; setting
     * the value here delivers each of the consecutive states posted in
     * getEntryCodeGetterProperties.
     */
    private suspend fun postViewState(state: ViewState) {
        withContext(Dispatchers.Main) {
            mutableViewState.value = ViewModelResult.Success.Factory.forEvent(state)
        }
    }

    /**
     * In secure mode no query is made and null is returned, so the properties carry no code.
     * Otherwise the parameter, not the field, selects the credential type.
     */
    private suspend fun fetchEntryCode(secureMode: Boolean, credentialType: CredentialType): Credential? {
        return when (secureMode) {
            true -> null
            else -> lock.getEntryCode(user, credentialType).awaitSingleOrNull()
        }
    }

    /**
     * Runs on the IO dispatcher and posts one EntryCodeViewProperties. The secureMode passed in
     * comes either from the lock policy during the load or from hideEntryCode.
     */
    private fun postEntryCodeProperties(secureMode: Boolean) {
        viewModelScope.launch(dispatcher) {
            val isGuest = isGuestCurrentUser()
            val code = fetchEntryCode(secureMode, credentialType)
            val codeLength = lock.getPinLengthMaxByDefault(DEFAULT_PIN_LENGTH)

            val properties = EntryCodeGetterProperties(
                secureMode, isGuest, code,
                codeLength, isOwner(),
                isCurrentUser(), lockName, firstName, pictureUrl,
                noticeRes, disabledLabelRes, quitMessageRes, quitTitleRes
            )
            mutableViewState.postValue(
                ViewModelResult.Success.Factory.forEvent(
                    ViewState.EntryCodeViewProperties(properties)
                )
            )
        }
    }

    /**
     * A single-value range yields an exact-length error: (6, 6) gives EntryCodeLengthException(6).
     * Otherwise both bounds go into a range error: (4, 8) gives EntryCodeScopeLengthException(4,
     * 8). Both carry an empty message string.
     */
    private fun postPinLengthError(range: Pair<Int, Int>) {
        if (range.first == range.second) {
            mutableViewState.postValue(
                ViewModelResult.Failure.Factory.forEvent(
                    "",
                    EntryCodeException.EntryCodeLengthException(range.first)
                )
            )
        } else {
            mutableViewState.postValue(
                ViewModelResult.Failure.Factory.forEvent(
                    "",
                    EntryCodeException.EntryCodeScopeLengthException(range.first, range.second)
                )
            )
        }
    }

    /**
     * The states posted through viewState, each wrapped in a ViewModelResult event; most carry
     * resource ids as Int rather than text.
     */
    sealed class ViewState {
        object Initialization : ViewState()

        data class EntryCodeViewProperties(
            val entryCodeGetterProperties: EntryCodeGetterProperties
        ) : ViewState()

        data class AddPinCodeContainerHintAndHelpText(
            val hint: Int,
            val helperText: Int
        ) : ViewState()

        data class SetupPinCodeData(
            val setupScreenTitle: Int,
            val codeSuccessScreenTitle: Int,
            val setupIntroMessage: Int,
            val quitDialogTitle: Int,
            val quitDialogContent: Int,
            val inputScreenBodyMessage: Int,
            val inputScreenHint: Int,
            val codeSuccessMessage: Int,
            val unknownErrorMessage: Int,
            val houseId: String
        ) : ViewState()

        data class ApplyPinCodeLengthFilter(
            val maxLength: Int
        ) : ViewState()

        data class SetupWifi(val lock: Lock) : ViewState()

        object SaveEntryCode : ViewState()

        object BleDisable : ViewState()

        data class PinCodeInvalid(val errorMessage: Int? = null) : ViewState()

        object PinCodeAccepted : ViewState()

        object PinNotConfiguredState : ViewState()

        data class PinCodeDisabled(
            val disabled: Boolean,
            val buttonLabel: Int
        ) : ViewState()

        data class ReactivateDeactivateEntryCode(
            val saveBtnVisible: Int
        ) : ViewState()

        data class GeneratePinForUser(
            val pin: String
        ) : ViewState()
    }

    /**
     * A disabled Bluetooth adapter only blocks the screen when the lock has no remote connection.
     * Otherwise it goes on to look up whether the saved code is disabled.
     */
    fun checkConnectionState() {
        if (!lock.hasRemoteConnect() && BrabeFenBluetoothManager.isBleDisabled()) {
            mutableViewState.postValue(
                ViewModelResult.Success.Factory.forEvent(
                    ViewState.BleDisable
                )
            )
        } else {
            getPinCodeDisabled()
        }
    }

    /**
     * Returns a new LiveData that already holds the answer, so it reflects only the state at the
     * time of the call. With no saved credential, any non-empty input counts. With a saved pin of
     * 12345 and no pending credential, input 12345 gives false and 12346 gives true. Once a
     * pending credential exists the input is ignored and the two credentials are compared with
     * equals.
     */
    fun checkEntryCode(userInputPin: String): LiveData<Boolean> {
        val outputLiveData = MutableLiveData<Boolean>()
        val flag = when {
            savedCredential == null -> userInputPin.isNotEmpty()
            pendingCredential == null -> userInputPin.isNotEmpty() && userInputPin != savedCredential?.pin
            else -> savedCredential != pendingCredential
        }
        outputLiveData.value = flag
        return outputLiveData
    }

    /**
     * The busy guard applies only outside the setup flow, so during setup a new request can start
     * while another is Processing. The Processing value is assigned directly, so this must be
     * called on the main thread. The server returns a slot for the user; its pin, when present, is
     * posted as GeneratePinForUser, and a missing pin is reported as a network failure.
     */
    fun generatePinForUser() {
        if (viewState.value is ViewModelResult.Processing && !isSetupFlow) return
        mutableViewState.value = ViewModelResult.Processing.Factory.forEvent(0f)
        viewModelScope.launch(dispatcher) {
            logger.debug("generate Pin For User")
            when (val result = apiClient.getCredentialSlotForUser(lockId, userId, credentialType)) {
                is AuResult.Success -> {
                    val pin = result.value.pin
                    logger.debug("the user slot is ${result.value.slot}")
                    if (pin != null) {
                        mutableViewState.postValue(
                            ViewModelResult.Success.Factory.forEvent(
                                ViewState.GeneratePinForUser(pin)
                            )
                        )
                    } else {
                        mutableViewState.postValue(
                            ViewModelResult.Failure.Factory.forEvent(
                                "server not give pin",
                                EntryCodeException.EntryCodeGetPinNetworkException
                            )
                        )
                    }
                }
                is AuResult.Failure -> {
                    mutableViewState.postValue(
                        ViewModelResult.Failure.Factory.forEvent(
                            result.error.message,
                            EntryCodeException.EntryCodeGetPinNetworkException
                        )
                    )

                }
            }
        }
    }

    /**
     * Loads lock and user from the database, refreshes the lock, posts the setup states and
     * records the saved credential. It then decides secure mode and, for some locks, reads the
     * Wi-Fi warning. A missing lock or user ends with a failure and leaves both lateinit fields
     * unset.
     */
    fun getEntryCodeGetterProperties() {
        viewModelScope.launch(dispatcher) {
            logger.debug("begin init EntryCodeViewModel ")
            val lockTemp = lockRepository.lockFromDB(lockId)
            val userTemp = User.getFromDB(userId)
            if (lockTemp == null || userTemp == null) {
                mutableViewState.postValue(
                    ViewModelResult.Failure.Factory.forEvent(
                        "Unable to fetch Lock or user null"
                    )
                )
                return@launch
            }
            // If the refresh throws, the database copy is used, so the screen still opens,
            // possibly with older lock data.
            lock = try {
                lockRepository.updateLockInfo(lockTemp).await()
            } catch (e: Exception) {
                logger.error("update lock info error", e)
                lockTemp
            }
            user = userTemp

            // These three states are posted in this order before any credential lookup. They
            // depend only on credentialType, the lock's pin-length values and its house id.
            postViewState(
                ViewState.AddPinCodeContainerHintAndHelpText(
                    setupIntroRes,
                    allowedDigitsHintRes
                )
            )
            postViewState(ViewState.ApplyPinCodeLengthFilter(lock.getPinLengthMaxByDefault(DEFAULT_PIN_LENGTH)))
            postViewState(
                ViewState.SetupPinCodeData(
                    saveLabelRes,
                    addMessageRes,
                    hintRes,
                    descriptionRes,
                    subtitleRes,
                    titleRes,
                    pinLengthHelpRes,
                    addTitleRes,
                    cancelLabelRes,
                    lock.houseID
                )
            )

            // Stores the code that existed when the screen opened; checkEntryCode compares user
            // input against it.
            savedCredential = lock.getEntryCode(user, credentialType).awaitSingleOrNull()

            // When the user has no pin, loading stops here, with no policy lookup, no
            // EntryCodeViewProperties and no Wi-Fi warning check.
            if (!hasPin) {
                mutableViewState.postValue(
                    ViewModelResult.Success.Factory.forEvent(
                        ViewState.PinNotConfiguredState
                    )
                )
                return@launch
            }

            // Marks the screen busy until postEntryCodeProperties posts its result.
            mutableViewState.postValue(ViewModelResult.Processing.Factory.forEvent(0f))

            // If the policy cannot be read, codes are treated as hidden, so a failure leads to the
            // code not being shown.
            val securityPolicyIsEnabled = when (val result = lockPolicyRepository.getLockPolicy(lockId)) {
                is AuResult.Success -> result.value.hideEntryCodes
                is AuResult.Failure -> {
                    logger.error("Failure to fetch if secure mode is enable", result.error)
                    true
                }
            }
            // The debug preference turns secure mode off whatever the policy says.
            val secureMode = if (Prefs.getDebugNativeAuthenticationDisabled()) false else securityPolicyIsEnabled

            when (secureMode) {
                true -> postEntryCodeProperties(secureMode = true)
                false -> postEntryCodeProperties(secureMode = false)
            }
            // The Wi-Fi warning lookup only runs for 400-series locks outside the setup flow whose
            // access schedule is not allowed. saveEntryCode also requires these three conditions
            // for a module lock.
            if (!lock.is400SeriesLock() || isSetupFlow) {
                return@launch
            }
            if (lock.isAccessScheduleAllowed()) {
                return@launch
            }
            val userLockList = accessControlRepository.getUserAccessibleDevices(lock.houseID, userId)
            when (userLockList) {
                is AuResult.Success -> {
                    // Only the first entry with this lock id is examined; any other uiWarning
                    // value leaves the flag unchanged.
                    for (serverLock in userLockList.value.locks) {
                        if (serverLock.lockId == lockId) {
                            serverLock.uiWarning?.let {
                                if (it == "wiFiConnectionRequiredEditSchedule") {
                                    wifiWarningRequired = true
                                }
                            }
                            break
                        }
                    }
                }
                is AuResult.Failure -> {
                    // On failure the flag stays false, so saveEntryCode does not block module
                    // saves for Wi-Fi.
                    logger.error("Could not get WiFi pop up Ui warning from server")
                }
            }
        }
    }

    /**
     * A missing credential gives a null state and so counts as enabled. It returns early while
     * another operation is Processing and sets Processing on the calling thread, so it needs the
     * main thread.
     */
    fun getPinCodeDisabled() {
        if (viewState.value is ViewModelResult.Processing) return
        mutableViewState.value = ViewModelResult.Processing.Factory.forEvent(0f)
        viewModelScope.launch(dispatcher) {
            val isDisabled = lock.getEntryCode(user, credentialType).awaitSingleOrNull()?.state ==
                EntryCodeState.DISABLED
            val res = buttonLabelRes(isDisabled)
            mutableViewState.postValue(
                ViewModelResult.Success.Factory.forEvent(
                    ViewState.PinCodeDisabled(isDisabled, res)
                )
            )
        }
    }

    /**
     * Returns only the error part of an initialization failure built with null data.
     */
    fun handleInitViewModelException(): ViewModelException =
        ViewModelResult.Failure.Factory.forInitialization<Any>(null).error

    /**
     * The flag is passed as secureMode: true posts properties with a null code, and false reads
     * the code from the lock.
     */
    fun hideEntryCode(hideEntryCode: Boolean) {
        postEntryCodeProperties(hideEntryCode)
    }

    fun isLockInitialized() = this::lock.isInitialized

    /**
     * Undoes both side effects of construction: the shared connection is shut down and
     * BackgroundSyncTask is re-enabled.
     */
    override fun onCleared() {
        connection.shutdownNow()
        BackgroundSyncTask.setEnabled(true)
        super.onCleared()
    }

    /**
     * Reads the current credential from the lock again rather than using the stored field, then
     * pushes a copy with the opposite state. saveBtnVisible is not interpreted here; it is handed
     * back unchanged in both the success and the failure state.
     */
    fun reactivateDeactivateEntryCode(saveBtnVisible: Int) {
        if (viewState.value is ViewModelResult.Processing) {
            logger.info("user want to reactivate or deactivate entry code, but other task working now")
            return
        }
        mutableViewState.value = ViewModelResult.Processing.Factory.forEvent(0f)
        viewModelScope.launch(dispatcher) {
            val savedCredential = lock.getEntryCode(user, credentialType).awaitSingleOrNull()
            val currentState = savedCredential?.state
            if (savedCredential == null || currentState == null) {
                mutableViewState.postValue(
                    ViewModelResult.Failure.Factory.forEvent(
                        "credential-pin or credential-pin state is null ",
                        EntryCodeException.ReactivateDeactivateException(saveBtnVisible)
                    )
                )
                return@launch
            }
            // DISABLED becomes LOADED; any other state, LOADED included, becomes DISABLED.
            pendingCredential = when (currentState) {
                EntryCodeState.DISABLED -> Credential.copyCredential(savedCredential, EntryCodeState.LOADED)
                else -> Credential.copyCredential(savedCredential, EntryCodeState.DISABLED)
            }
            // Sends through PreferConnect on the shared connection, whereas saveEntryCode uses
            // PreferBLE. The credential just read from the lock is passed alongside the new one.
            when (
                val result = EntryCodeSequenceDriverV2.Builder()
                    .push(
                        pendingCredential!!,
                        lock,
                        pendingCredential!!.user,
                        TransportMode.Seamless.PreferConnect(connection),
                        savedCredential
                    ).execute()
            ) {
                is AuResult.Success -> {
                    mutableViewState.postValue(
                        ViewModelResult.Success.Factory.forEvent(
                            ViewState.ReactivateDeactivateEntryCode(saveBtnVisible)
                        )
                    )
                }
                is AuResult.Failure -> {
                    logger.error(result.error.message)
                    mutableViewState.postValue(
                        ViewModelResult.Failure.Factory.forEvent(
                            result.error.message,
                            EntryCodeException.ReactivateDeactivateException(saveBtnVisible)
                        )
                    )
                }
            }
        }
    }

    /**
     * Puts the stream back to Initialization, which also replaces a Processing value so guarded
     * actions can run again.
     */
    fun reset() {
        mutableViewState.value = ViewModelResult.Success.Factory.forEvent(ViewState.Initialization)
    }

    /**
     * The module and Wi-Fi checks run on the caller's thread before Processing is set. The
     * remaining checks run in order inside the coroutine, and each failure ends the save with its
     * own EntryCodeException: length, a code already held by another user, the keypad reset code,
     * then the slot request and the push to the lock.
     */
    fun saveEntryCode(code: CharSequence?) {
        if (viewState.value is ViewModelResult.Processing) {
            logger.info("user want to save entry code, but other task working now")
            return
        }
        // A lock counts as a module lock only when it lacks RTC support, is 400-series and has no
        // access schedule allowed, and this is not the setup flow.
        val isModule = !lock.supportsRTC() && lock.is400SeriesLock() && !isSetupFlow && !lock.isAccessScheduleAllowed()
        if (lock.moduleEnrollmentStatus == ModuleEnrollmentStatus.PENDING && isModule) {
            mutableViewState.postValue(
                ViewModelResult.Failure.Factory.forEvent(
                    "User HAS tried to enroll a z-wave module before (but it’s unconfirmed)",
                    EntryCodeException.ModuleEnrollPending
                )
            )
            return
        }
        if (isModule && wifiWarningRequired) {
            mutableViewState.postValue(
                ViewModelResult.Failure.Factory.forEvent(
                    "WiFi connection required",
                    EntryCodeException.WiFiRequired
                )
            )
            return
        }
        mutableViewState.value = ViewModelResult.Processing.Factory.forEvent(0f)
        viewModelScope.launch(dispatcher) {

            // Length is checked inclusively against the lock's range. With (4, 8), "123" and null
            // fail, while "1234" and "12345678" pass.
            val currentPinLengthRange = lock.getPinLengthRange(DEFAULT_PIN_LENGTH)

            logger.debug("check the input pin code")
            if (code.isNullOrEmpty() || code.length !in currentPinLengthRange.first..currentPinLengthRange.second) {
                postPinLengthError(currentPinLengthRange)
                return@launch
            } else {
                logger.debug("checked the input pin length")
            }

            val pinCode = code.toString()

            // Looks for the same pin of the same credential type among all codes on the lock. A
            // match that belongs to this user is ignored, so saving the user's own code again
            // passes. The setup flow gets a plain already-exists error; otherwise the error names
            // the other user, with missing names replaced by empty strings.
            lock.allKeyCodes.await().find { it.type == credentialType && pinCode == it.pin }
                ?.takeIf { it.user.userId != userId }
                ?.let {
                    if (isSetupFlow) {
                        mutableViewState.postValue(
                            ViewModelResult.Failure.Factory.forEvent(
                                "Code entered already exists",
                                EntryCodeException.CodeEnteredAlreadyExists
                            )
                        )
                        return@launch
                    }
                    val userName = it.user.firstName ?: ""
                    val userSurname = it.user.lastName ?: ""
                    mutableViewState.postValue(
                        ViewModelResult.Failure.Factory.forEvent(
                            "",
                            EntryCodeException.EntryCodeAssignedException(it.pin, userName, userSurname)
                        )
                    )
                    return@launch
                }

            // Only locks with a keypad are checked. The pin may not equal the keypad reset code,
            // and a failure to fetch that code stops the save with a network error.
            lock.keypad?.let {
                when (val result = keypadRepository.getResetCode(it, false)) {
                    is AuResult.Success -> {
                        if (pinCode == result.value.resetCode) {
                            mutableViewState.postValue(
                                ViewModelResult.Failure.Factory.forEvent(
                                    "pin is same as keypad reset code",
                                    EntryCodeException.EntryCodeIsSameAsKeypadResetCode
                                )
                            )
                            return@launch
                        }
                    }
                    is AuResult.Failure -> {
                        logger.error("Failed to get reset code")
                        mutableViewState.postValue(
                            ViewModelResult.Failure.Factory.forEvent(
                                "failed to get keypad reset code",
                                EntryCodeException.EntryCodeSaveNetworkException
                            )
                        )
                        return@launch
                    }
                }

            }

            // An existing credential is copied with state LOADED and the new pin, keeping its
            // slot. Without one, the server is asked for a new slot and a credential is built with
            // the current user's rule as its schedule.
            val savedCredential = lock.getEntryCode(user, credentialType).awaitSingleOrNull()
            pendingCredential = when {
                savedCredential != null -> savedCredential.let {
                    Credential.copyCredential(it, EntryCodeState.LOADED).apply {
                        this.pin = pinCode
                    }
                }
                else -> {
                    // A failed slot request posts the error and ends the coroutine from inside the
                    // let.
                    val newSlot = apiClient.getCredentialSlotForUser(lockId, userId, credentialType).let {
                        if (it is AuResult.Failure) {
                            mutableViewState.postValue(
                                ViewModelResult.Failure.Factory.forEvent(
                                    it.error.message,
                                    EntryCodeException.EntryCodeSaveNetworkException
                                )
                            )
                            return@launch
                        } else {
                            (it as AuResult.Success).value.slot
                        }
                    }
                    val rule = GuestManagementUtils.getCurrentUserRule(user, lock)
                    val schedule = EntryCodeSchedule(rule)
                    val entryCodeUser = EntryCodeUser(user)
                    Credential(lockId, newSlot, credentialType, EntryCodeState.LOADED, pinCode, schedule, entryCodeUser)
                        .also {
                            logger.debug("The entry code slot is ${it.slot}")
                        }
                }
            }

            // The credential read above is passed as the previous one, so the driver receives both
            // the old and the new values.
            when (val result = EntryCodeSequenceDriverV2.Builder()
                .push(
                    pendingCredential!!,
                    lock,
                    pendingCredential!!.user,
                    TransportMode.Seamless.PreferBLE(connection),
                    savedCredential
                )
                .execute(false, true, false)) {
                is AuResult.Success -> {
                    mutableViewState.postValue(
                        ViewModelResult.Success.Factory.forEvent(
                            ViewState.SaveEntryCode
                        )
                    )
                }

                is AuResult.Failure -> {
                    // In the setup flow a BluetoothException gets its own error. A message
                    // containing "master key error" is reported as an already existing code, and
                    // every other failure becomes a save network error.
                    if (result.error is BluetoothException && isSetupFlow) {
                        mutableViewState.postValue(
                            ViewModelResult.Failure.Factory.forEvent(
                                result.error.message,
                                EntryCodeException.BluetoothException
                            )
                        )
                        return@launch
                    }
                    result.error.message?.let {
                        if (it.contains("master key error")) {
                            mutableViewState.postValue(
                                ViewModelResult.Failure.Factory.forEvent(
                                    result.error.message,
                                    EntryCodeException.CodeEnteredAlreadyExists
                                )
                            )
                            return@launch
                        }
                    }
                    mutableViewState.postValue(
                        ViewModelResult.Failure.Factory.forEvent(
                            result.error.message,
                            EntryCodeException.EntryCodeSaveNetworkException
                        )
                    )
                }
            }
        }
    }

    /**
     * Hands the loaded lock to the UI in a SetupWifi state; it reads lock, so it must run after
     * the load.
     */
    fun startSetupWifi() {
        mutableViewState.postValue(
            ViewModelResult.Success.Factory.forEvent(
                ViewState.SetupWifi(lock)
            )
        )
    }

    /**
     * Checks the input only and makes no lock or network call. A missing lock, a null pin, missing
     * capabilities or a missing regex each post PinCodeInvalid without a message.
     */
    fun validatePinCode(pinCode: String?) {
        if (!isLockInitialized() || pinCode == null) {
            postInvalidPin()
            return
        }

        val capabilities = lock.capabilities ?: run {
            postInvalidPin()
            return
        }

        when (credentialType) {
            CredentialType.INSIDE_DOOR_PIN -> {
                val regExp = capabilities.insideDoorPinRegex ?: run {
                    postInvalidPin()
                    return
                }
                // The pattern helper yields a regex string and a required length. A pin that fails
                // the regex gets a specific message id; one that matches but has the wrong length
                // gets none.
                val insideDoorPinPattern = regExp.getPinPatternConditions()
                val insideDoorPinRegex = Regex(insideDoorPinPattern.first)
                val insideDoorPinLength = insideDoorPinPattern.second
                val matchesInsideDoorPinRegex = pinCode.matches(insideDoorPinRegex)
                val matchesInsideDoorPinlength = pinCode.length == insideDoorPinLength
                when {
                    matchesInsideDoorPinRegex && matchesInsideDoorPinlength -> {
                        mutableViewState.postValue(
                            ViewModelResult.Success.Factory.forEvent(
                                ViewState.PinCodeAccepted
                            )
                        )
                    }

                    matchesInsideDoorPinRegex.not() -> postInvalidPin(2132086448)

                    else -> postInvalidPin()
                }
            }

            CredentialType.PIN -> {
                // Both bounds are inclusive: with a minimum of 4 and a maximum of 8, lengths 4
                // through 8 are accepted, and anything else, including an empty pin, posts the
                // length help id.
                val pinLengthMinDefault = lock.getPinLengthMinByDefault(DEFAULT_PIN_LENGTH)
                val pinLengthMaxDefault = lock.getPinLengthMaxByDefault(DEFAULT_PIN_LENGTH)
                when {
                    pinCode.length < pinLengthMinDefault ||
                        pinCode.length > pinLengthMaxDefault ||
                        pinCode.isEmpty() -> postInvalidPin(pinLengthHelpRes)
                    else -> {
                        mutableViewState.postValue(
                            ViewModelResult.Success.Factory.forEvent(
                                ViewState.PinCodeAccepted
                            )
                        )
                    }
                }
            }

            else -> logger.debug("Other credentials are not handled in this flow")
        }
    }

    /**
     * Guest status counts only when the user being edited is also the signed-in user.
     */
    private fun isGuestCurrentUser() = user.isGuestForLock(lock) && User.currentUser() == user

    private fun isCurrentUser() = User.currentUser() == user

    private fun isOwner() = user.isOwnerForLock(lock)

    /**
     * The invalid result is wrapped as Success, so observers receive it as an ordinary state
     * rather than a Failure; a null id means no specific message.
     */
    private fun postInvalidPin(errorMessage: Int? = null) {
        mutableViewState.postValue(
            ViewModelResult.Success.Factory.forEvent(
                ViewState.PinCodeInvalid(
                    errorMessage
                )
            )
        )
    }
}
