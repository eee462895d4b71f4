package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel

import android.os.Parcelable
import androidx.annotation.UiThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.dagger.MainDispatcher
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.GetExternalPinRequestBody
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.entrycode.EntryCodeSequenceDriverV2
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.DeleteType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.PandoraFingerExecuteType
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.PandoraFingerprintManager
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.parcelize.Parcelize
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.util.Locale

/**
 * The assisted values (userId, lockId, invitee names, setup response, fromSetup) come from the
 * factory at creation, and the repositories and dispatchers are injected. userId is a var because
 * createUserPrepareRegisterFinger replaces it with the id returned for the newly invited
 * unverified user.
 */
@HiltViewModel(assistedFactory = RegisterPandoraFingerprintViewModelFactory::class)
class RegisterPandoraFingerprintViewModel @AssistedInject constructor(
    @Assisted("userId") private var userId: String,
    @Assisted("lockId") private val lockId: String?,
    @Assisted("inviteeFirstName") private val inviteeFirstName: String?,
    @Assisted("inviteeLastName") private val inviteeLastName: String?,
    private val lockRepository: LockRepository,
    private val deviceResourceRepository: DeviceResourceRepository,
    private val keypadRepository: KeypadRepository,
    private val credentialRepository: CredentialRepository,
    @IODispatcher private val workDispatcher: CoroutineDispatcher,
    @MainDispatcher private val mainDispatcher: CoroutineDispatcher,
    @Assisted private val setupResourcesResponse: SetupResourcesResponse?,
    @Assisted private val fromSetup: Boolean?,
    val brandedUrlCreator: BrandedUrlCreator,
) : ViewModel() {

    companion object {
        const val PRIVACY_POLICY_URL_TAG = "privacy_policy_tag"
        internal val LOG = LoggerFactory.getLogger(RegisterPandoraFingerprintViewModel::class.java.simpleName)


        /**
         * Publishes a ResourceNetworkFailure event into the given model's state flow;
         * loadDeviceResourceFromSetup calls it when the setup response carries no
         * deviceBrandedImageURL.
         */
        private fun reportResourceFailure(model: RegisterPandoraFingerprintViewModel) {
            LOG.error("Get device resource failed. brandedUrlImage is null")
            model.viewStateFlow.value =
                ViewModelResult.Failure.Factory.forEvent(
                    "Network error when get device resource",
                    FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure
                )
        }
    }

    @Parcelize
    data class RegistrationStepContent(
        val stepImageUrl: String? = null,
        val stepContent: String = ""
    ) : Parcelable

    /**
     * Payloads carried inside ViewModelResult. The data classes hold the product image URL or the
     * step list, and the objects are plain signals that the UI should retry a stage or that
     * quitting has finished.
     */
    sealed class ViewState {
        data class DeviceResource(val productImageUrl: String) : ViewState()
        object ScanFingerprintForPandoraSuccess : ViewState()
        data class CanRegisterFingerprint(val registrationContentList: List<RegistrationStepContent>) : ViewState()

        data class FingerprintRegistrationSuccess(val productImageUrl: String) : ViewState()

        object TryAgainOnPandoraConnectionError : ViewState()

        object SetupTryOnPandoraConnectionError : ViewState()
        object QuitRegistrationCompleted : ViewState()

        object TryAgainWhenScanFingerError : ViewState()

        object TryAgainWhenSyncLockError : ViewState()
        object TryAgainOnResourceFailure : ViewState()
    }

    /**
     * Assigned in init only after a successful database lookup, so reading it before init reaches
     * that point throws UninitializedPropertyAccessException. The quit and sync paths later
     * replace it with the lock returned by lockConnection.open, which reflects the new BLE state.
     */
    private lateinit var lock: Lock

    /**
     * Taken from lock.keypad in init only after hasKeypad() passed. Every keypad-side call here
     * (pin queries, resource lookup by serial, BLE close) goes through this field.
     */
    internal lateinit var keypad: Keypad

    /**
     * Stays null when userId is empty, until createUserPrepareRegisterFinger builds one.
     * syncAssociatedPinToLock refuses to push a pin while it is null.
     */
    private var user: User? = null

    /**
     * Non-null copy of lockId made in init, used for the credential and slot repository calls.
     */
    private lateinit var resolvedLockId: String

    /**
     * Server id of the reserved external fingerprint credential, stored by doPrepareRegisterFinger
     * and later attached to the associated pin in syncAssociatedPinToLock.
     */
    private var pandoraCredentialId: String? = null

    /**
     * Set from the LoadIntentCommit result in waitForScanningFingerprintCompleted and pushed to
     * the lock as the associated pin's code.
     */
    private var keyCode: String? = null

    /**
     * Starts at -1 and keeps that value until getPandoraExternalPin succeeds.
     * waitForScanningFingerprintCompleted sends whatever value it holds.
     */
    private var xSlot: Int = -1

    /**
     * Set by either resource loader. loadDeviceResource stores an empty string when the server
     * gives no product image, so the field is initialized on every success path of that loader.
     */
    private lateinit var productImageUrl: String

    /**
     * Read in doPrepareRegisterFinger right after the keypad connection attempt. When it is true
     * the method closes the keypad link and publishes PandoraConnectionError instead of reserving
     * a slot.
     */
    internal var pandoraConnectionFailed = false

    /**
     * Filled by addAll in the resource loaders and read by buildRegistrationContent when a slot is
     * granted. addAll appends, so each loader call adds to what is already there.
     */
    private val registrationSteps = mutableListOf<ModuleRegisterInstructionsInfo>()

    /**
     * A single lock connection reused across the sync and quit paths. It is opened per operation,
     * closed at the end of quitting and shut down in onCleared.
     */
    private val lockConnection: ManagedLockConnection = ManagedLockConnection()

    /**
     * Starts as initialization-Processing so the UI shows loading until init publishes a
     * DeviceResource success or an initialization failure.
     */
    private val viewStateFlow: MutableStateFlow<ViewModelResult<ViewState>> =
        MutableStateFlow(ViewModelResult.Processing.Factory.forInitialization())
    val viewState: StateFlow<ViewModelResult<ViewState>> = viewStateFlow.asStateFlow()

    init {
        viewModelScope.launch(workDispatcher) {
            // Background sync stays off for the whole registration and onCleared turns it back on.
            // The early returns below do not re-enable it, so it stays off until the view model is
            // cleared.
            BackgroundSyncTask.setEnabled(false)
            if (lockId != null) {
                resolvedLockId = lockId
                val lock = lockRepository.lockFromDB(lockId)
                if (lock == null) {
                    LOG.error("lock from DB is null, the lockId is {}", this@RegisterPandoraFingerprintViewModel.lockId)
                    viewStateFlow.value = ViewModelResult.Failure.Factory.forInitialization("lock from DB is null")
                    return@launch
                }
                this@RegisterPandoraFingerprintViewModel.lock = lock
                // Without a keypad there is nothing to register on, so initialization fails before
                // the lateinit keypad field is touched.
                if (!this@RegisterPandoraFingerprintViewModel.lock.hasKeypad()) {
                    LOG.error("lock have not keypad")
                    viewStateFlow.value = ViewModelResult.Failure.Factory.forInitialization("lock have not keypad")
                    return@launch
                }
                this@RegisterPandoraFingerprintViewModel.keypad = this@RegisterPandoraFingerprintViewModel.lock.keypad
                // An empty userId skips the lookup and leaves user null, which is the case a
                // fingerprint-only invitation starts from. A non-empty id that is missing from the
                // database fails initialization.
                if (userId.isNotEmpty()) {
                    val user = User.getFromDB(userId)
                    if (user == null) {
                        LOG.error("managed user from DB is null")
                        viewStateFlow.value =
                            ViewModelResult.Failure.Factory.forInitialization("managed user from DB is null")
                        return@launch
                    } else {
                        this@RegisterPandoraFingerprintViewModel.user = user
                    }
                }
            } else {
                LOG.error("LockID is null in RegisterPandoraFingerPrint")
                viewStateFlow.value =
                    ViewModelResult.Failure.Factory.forInitialization("LockID is null in RegisterPandoraFingerPrint")
                return@launch
            }
            // Only true selects the setup response. false and null both fetch from the server.
            // loadDeviceResourceFromSetup runs inline on this IO coroutine, while
            // loadDeviceResource launches a coroutine of its own.
            when (fromSetup) {
                true -> loadDeviceResourceFromSetup()
                false -> loadDeviceResource()
                else -> loadDeviceResource()
            }
        }
    }

    /**
     * Prepares a fresh slot in four stages: query the user's existing pins, mark each one DELETING
     * (intent), delete every DELETING external pin (commit), then request a new FINGER slot. Any
     * failure publishes an error event and stops before a slot is requested. Success publishes
     * CanRegisterFingerprint with the built steps, which is what the UI waits for before the user
     * scans.
     */
    fun doPrepareRegisterFinger() {
        viewModelScope.launch(workDispatcher) {
            // The query is scoped to this keypad and userId. An empty result means there is
            // nothing to clean up, so the keypad connection is made first.
            when (val queryPandoraRes = keypadRepository.getExternalAssociatedPins(keypad.id, userId)) {
                is AuResult.Success -> {
                    LOG.debug("query external and associated pins success")
                    val list = queryPandoraRes.value
                    if (list.isEmpty()) {
                        LOG.warn("There don't have external and associated pins, so connect to Pandora firstly")
                        // The connection attempt runs on the main dispatcher, and its outcome is
                        // read afterwards from pandoraConnectionFailed.
                        withContext(mainDispatcher) {
                            // Records whether the keypad connection is unavailable
                            ConnectKeypadWithTimeout(this@RegisterPandoraFingerprintViewModel).connect()
                        }
                    }
                    // The flag is checked whether or not the connect branch ran.
                    // setupTryOnPandoraConnectionError re-enters this method after such a failure.
                    if (pandoraConnectionFailed) {
                        /*
                            Release the original connection.
                         */
                        keypad.closeBLConnectionForNow()
                        // Releasing the keypad link before publishing the error means a retry
                        // starts without a stale connection.
                        viewStateFlow.value =
                            ViewModelResult.Failure.Factory.forEvent(
                                "connect Pandora error",
                                FingerprintErrors.PandoraConnectionError
                            )
                        return@launch
                    }
                    // Each record may hold an external fingerprint credential, an associated lock
                    // pin, both or neither. Entries already in DELETING are left alone, and the
                    // first failed state change aborts with a network error.
                    list.forEach {
                        it.pandoraExternalCredentialResponse?.let { pandoraFPResponse ->
                            if (pandoraFPResponse.state != EntryCodeState.DELETING) {
                                if (setPandoraFingerprintDeleting(pandoraFPResponse.xSlot) is AuResult.Failure) {
                                    setNetworkError("update pandora fingerprint state to DELETING fail")
                                    return@launch
                                }
                            } else {
                                LOG.debug("do nothing, current pandora fingerprint state is DELETING")
                            }
                        } ?: run {
                            LOG.debug("There don't have external pins")
                        }
                        it.pandoraFPLockPinStateResponse?.let { pandoraAPResponse ->
                            if (pandoraAPResponse.state != EntryCodeState.DELETING) {
                                if (setAssociatedPinDeleting(pandoraAPResponse) is AuResult.Failure) {
                                    setNetworkError("update associated entry code to DELETING fail")
                                    return@launch
                                }
                            } else {
                                LOG.debug("do nothing, current pandora associated pin state is DELETING")
                            }
                        } ?: run {
                            LOG.debug("There don't have associated pins")
                        }
                    }
                    // Re-queried by keypad id alone, without userId, so the deletion step works
                    // from every DELETING external pin the server returns for this keypad.
                    val deletingFPResList = getDeletingExternalPins()
                    if (deletingFPResList is AuResult.Failure) {
                        setNetworkError("get all deleting external pins fail")
                        return@launch
                    }
                    (deletingFPResList as AuResult.Success).value.forEach {
                        // Each delete is a commit-only operation on the main dispatcher. The first
                        // failure publishes the manager's own error and no new slot is requested.
                        val result = deletePandoraCredential(it)
                        if (result is AuResult.Failure) {
                            /*
                                 Pandora clear external pin failed, we can not start register fingerprint for external pin.
                             */
                            viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                                "unable to complete the fingerprint registration",
                                result.error
                            )
                            LOG.debug("we can not start register fingerprint for pandora")
                            return@launch
                        } else {
                            LOG.debug("delete pandora fingerprint success for ${it.xSlot}")
                        }
                    }

                    // Lowercasing with Locale.ROOT always yields "finger", even under a device
                    // locale such as Turkish where default lowercasing of "I" would differ.
                    val getPandoraXSlotRequestBody = GetExternalPinRequestBody(
                        "FINGER".lowercase(Locale.ROOT)
                    )
                    val pandoraRes = keypadRepository.getPandoraExternalPin(
                        keypad.id,
                        userId,
                        getPandoraXSlotRequestBody
                    )
                    // On success the credential id and xSlot are kept for the scanning and
                    // lock-push steps, and the registration steps are rendered for the UI.
                    when (pandoraRes) {
                        is AuResult.Success -> {
                            pandoraCredentialId = pandoraRes.value.id
                            xSlot = pandoraRes.value.xSlot
                            LOG.debug("get pandora xSlot successfully.")
                            /*
                                A new fingerprint can be registered, show the registration steps.
                             */
                            viewStateFlow.value = ViewModelResult.Success.Factory.forEvent(
                                ViewState.CanRegisterFingerprint(
                                    buildRegistrationContent(registrationSteps)
                                )
                            )
                        }

                        is AuResult.Failure -> {
                            LOG.error("get pandora xSlot fail: ${pandoraRes.error}")
                            val error = pandoraRes.error
                            // An HTTP 409 from the slot request is shown as the
                            // maximum-fingerprints error, and any open keypad link is closed first
                            // because no registration will follow. Any other failure is reported
                            // as a network error.
                            if (error is HttpException && error.code() == 409) {
                                if (keypad.hasOpenBLConnection()) {
                                    /*
                                        Can not register a new fingerprint, release the open keypad connection.
                                     */
                                    keypad.closeBLConnectionForNow()
                                }
                                viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                                    "maximum fingerprints reached Error",
                                    FingerprintErrors.FingerprintRegistrationErrors.MaximumFingerprintsReachedError
                                )
                            } else {
                                setNetworkError("get pandora xSlot error")
                            }
                        }
                    }
                }

                is AuResult.Failure -> {
                    LOG.error("query fp and fap error: " + queryPandoraRes.error)
                    setNetworkError("query external and associated pins fail")
                    return@launch
                }
            }
        }
    }

    /**
     * Builds the UI step list in source order. Example: description "Place finger" with note
     * "Lift" becomes "Place finger<br/><br/>Lift"; a null note gives the description alone. A step
     * whose description and note are both null produces no entry, so the result can be shorter
     * than the input.
     */
    fun buildRegistrationContent(registerSteps: List<ModuleRegisterInstructionsInfo>): List<RegistrationStepContent> {
        val contentList = arrayListOf<RegistrationStepContent>()
         registerSteps.forEach {
            val stepImageUrl = it.icon
            val stepContent =
                if (it.contents?.note != null) "${it.contents?.description}<br/><br/>${it.contents?.note}"
                else it.contents?.description

            if (stepContent != null) {
                contentList.add(RegistrationStepContent(stepImageUrl, stepContent))
            }
        }
        return contentList
    }

    /**
     * True only when both invitee names contain non-whitespace text, so "Ann" with " " gives
     * false.
     */
    val isFingerprintOnlyInvitation get() = !inviteeFirstName.isNullOrBlank() && !inviteeLastName.isNullOrBlank()

    /**
     * Resolves to false while user is null.
     */
    val isCurrentUser get() = user?.isCurrentUser() ?: false

    /**
     * Resolves the privacy policy URL through the branded URL creator and returns it as a string.
     */
    val privacyPolicyLink get() = brandedUrlCreator.getBrandedUri(Urls.PRIVACY_POLICY).toString()

    /**
     * Runs on viewModelScope's default dispatcher and needs init to have set lock. It invites an
     * unverified user built from the invitee names. On success it swaps in the returned userId and
     * a User built from the response, then starts doPrepareRegisterFinger, which launches its own
     * IO coroutine. A failed invite publishes a network error.
     */
    fun createUserPrepareRegisterFinger() {
        viewModelScope.launch {
            val lockId = lock.id
            val userRequestBody = User(inviteeFirstName, inviteeLastName)
            when (val response = keypadRepository.inviteFingerPrintOnlyUserToKeypad(lockId, userRequestBody)) {
                is AuResult.Success -> {
                    // sending fingerprint invite succeeded
                    val unverifiedUserData = response.value
                    this@RegisterPandoraFingerprintViewModel.userId = unverifiedUserData.userId
                    user = User(
                        EntryCodeUser(
                            unverifiedUserData.firstName,
                            unverifiedUserData.lastName,
                            this@RegisterPandoraFingerprintViewModel.userId,
                            null
                        )
                    )
                    doPrepareRegisterFinger()
                }
                is AuResult.Failure -> {
                    LOG.error("Create unverified user error: ${response.error}")
                    setNetworkError("Create unverified user fail")
                }
            }
        }
    }

    /**
     * Commits the deletion of one external credential, using the credential's own userId rather
     * than this view model's. The call runs on the main dispatcher, and a failure keeps the
     * manager's original error for the caller.
     */
    private suspend fun deletePandoraCredential(pandoraFPResponse: PandoraExternalCredentialResponse): AuResult<Unit> =
        withContext(mainDispatcher) {
            val executeType = PandoraFingerExecuteType.DeleteIntentCommit(
                keypad,
                pandoraFPResponse.userId,
                pandoraFPResponse.xSlot,
                DeleteType.ONLY_COMMIT
            )
            val result = PandoraFingerprintManager(keypadRepository, executeType).execute()
            return@withContext when (result) {
                is AuResult.Success -> {
                    LOG.debug("delete pandora fingerprint success for ${pandoraFPResponse.xSlot}")
                    AuResult.Success(Unit)
                }
                is AuResult.Failure -> {
                    LOG.error("delete pandora fingerprint fail: ${result.error}")
                    AuResult.Failure(result.error)
                }
            }
        }

    /**
     * Records only the delete intention for a slot, which moves the fingerprint to DELETING under
     * the current userId. The manager's error is replaced by a generic Error, so callers see only
     * the message.
     */
    private suspend fun setPandoraFingerprintDeleting(xSlot: Int): AuResult<Unit> {
        val executeType = PandoraFingerExecuteType.DeleteIntentCommit(
            keypad,
            userId,
            xSlot,
            DeleteType.ONLY_INTENT
        )
        val result = PandoraFingerprintManager(keypadRepository, executeType).execute()
        return if (result is AuResult.Success) {
            LOG.debug("update pandora fingerprint to DELETING success")
            AuResult.Success(Unit)
        } else {
            LOG.warn("update pandora fingerprint to DELETING fail: ${(result as AuResult.Failure).error}")
            AuResult.Failure(Error("update pandora fingerprint state to DELETING fail"))
        }
    }

    /**
     * Keeps only external credentials in DELETING and drops records that have none. On failure it
     * publishes the network error itself as well as returning Failure, so
     * doPrepareRegisterFinger's setNetworkError writes the same message a second time.
     */
    private suspend fun getDeletingExternalPins(): AuResult<List<PandoraExternalCredentialResponse>> {
        return when (val fpAndFapResponse = keypadRepository.getExternalAssociatedPins(keypad.id)) {
            is AuResult.Success -> {
                val deletingList = fpAndFapResponse.value
                    .mapNotNull {
                        it.pandoraExternalCredentialResponse
                    }
                    .filter {
                        it.state == EntryCodeState.DELETING
                    }
                AuResult.Success(deletingList)
            }
            is AuResult.Failure -> {
                LOG.error("query fp and fap error: " + fpAndFapResponse.error)
                setNetworkError("get all deleting external pins fail")
                AuResult.Failure(Error("get all deleting external pins fail"))
            }
        }
    }

    /**
     * Sends the first DELETE intention/command pair for the associated pin's slot. Success is
     * reported when the returned map holds an entry under DELETING; any repository failure becomes
     * a generic Error.
     */
    private suspend fun setAssociatedPinDeleting(fapResponse: Credential): AuResult<Unit> {
        val credentialInput = CredentialInput(
            fapResponse.lockID,
            fapResponse.user.userId,
            CredentialType.ASSOCIATED_PIN,
            fapResponse.slot,
            CredentialCommandPair.DELETE[0].intention.toString(),
            CredentialCommandPair.DELETE[0].command.toString()
        )
        when (val apResource = keypadRepository.putCredentialForUser(credentialInput)) {
            is AuResult.Success -> {
                LOG.debug("update associated entry code to DELETING success")
                val apCredential = apResource.value[EntryCodeState.DELETING]
                    ?.filter {
                        it.user.userId == userId && it.type == CredentialType.ASSOCIATED_PIN
                    }
                return if (apCredential != null) {
                    LOG.debug("update associated entry code to DELETING success")
                    AuResult.Success(Unit)
                } else {
                    LOG.error("update associated entry code to DELETING fail for fetch the right state of api")
                    AuResult.Failure(Error("update associated entry code to DELETING fail for fetch the right state of api"))
                }
            }
            else -> {
                LOG.error("update associated entry code to DELETING failure, {}", apResource)
                return AuResult.Failure(Error("update associated entry code to DELETING fail"))
            }
        }
    }

    /**
     * Needs lockConnection to be open, because the sync uses BLE only. It loads every
     * ASSOCIATED_PIN credential of the lock, keeps those in DELETING and syncs them to the lock. A
     * repository failure or a sync failure both fall through to the same generic Failure.
     */
    private suspend fun syncAssociatedPinsToLock(): AuResult<Unit> {
        when (val result = credentialRepository.getCredentialsByType(resolvedLockId, CredentialType.ASSOCIATED_PIN)) {
            is AuResult.Success -> {
                val deletingList = result.value.filter { EntryCodeState.DELETING == it.state }
                val syncResult =
                    EntryCodeSequenceDriverV2.Builder().syncCodesAndExecute(deletingList, lock, null, TransportMode.BLEOnly(lockConnection))
                if (syncResult is AuResult.Success) {
                    LOG.debug("delete associated pins to lock success")
                    return AuResult.Success(Unit)
                }
                LOG.debug("delete associated pins to lock error " + (syncResult as AuResult.Failure).error)
            }
            is AuResult.Failure -> {
                LOG.debug("get credentials by type error: ${result.error}")
            }
        }
        return AuResult.Failure(Error("sync associated pin to lock error"))
    }

    /**
     * Best-effort cleanup. Each step logs its failure and continues, and QuitRegistrationCompleted
     * is published at the end whatever happened. The order is: release BLE, mark the user's pins
     * DELETING, commit the external deletions, then sync the deleted associated pins to the lock.
     */
    fun quittingFingerprintRegistration() {
        viewModelScope.launch(workDispatcher) {
            LOG.debug("user want to quit, start to clear fingerprint registration")
            // The pending fingerprint subscriber is reset before connections are torn down, and
            // only one link is closed here: the keypad when open, otherwise the lock.
            keypad.resetPandoraFingerprintSubscriber()
            if (keypad.hasOpenBLConnection()) {
                keypad.closeBLConnectionForNow()
            } else if (lock.hasOpenBLConnection()) {
                lockConnection.close()
            }
            // A failed query yields null, which skips the marking loop but still lets the deletion
            // and sync steps run.
            val fpAndFapResponse = when (val queryPandoraRes = keypadRepository.getExternalAssociatedPins(keypad.id, userId)) {
                    is AuResult.Success -> queryPandoraRes.value
                    is AuResult.Failure -> {
                        LOG.warn("query external and associated pin error: ${queryPandoraRes.error} when quit registration")
                        null
                    }
                }

            fpAndFapResponse?.forEach {
                it.pandoraExternalCredentialResponse?.let { pandoraFPResponse ->
                    if (pandoraFPResponse.state != EntryCodeState.DELETING) {
                        when (setPandoraFingerprintDeleting(pandoraFPResponse.xSlot)) {
                            is AuResult.Failure -> LOG.debug("update pandora fingerprint state to DELETING fail")
                            is AuResult.Success -> LOG.debug("update pandora fingerprint state to DELETING success")
                        }
                    } else {
                        LOG.debug("do nothing, current pandora fingerprint state is DELETING")
                    }
                } ?: run {
                    LOG.debug("There don't have external pins")
                }

                it.pandoraFPLockPinStateResponse?.let { pandoraAPResponse ->
                    if (pandoraAPResponse.state != EntryCodeState.DELETING) {
                        when (setAssociatedPinDeleting(pandoraAPResponse)) {
                            is AuResult.Failure -> LOG.debug("update associated entry code to DELETING fail")
                            is AuResult.Success -> LOG.debug("update associated entry code to DELETING success")
                        }
                    } else {
                        LOG.debug("do nothing, current pandora associated pin state is DELETING")
                    }
                } ?: run {
                    LOG.debug("There don't have associated pins")
                }
            }

            // Deletes DELETING external pins for the whole keypad, the same scope as in
            // doPrepareRegisterFinger.
            when (val deletingFPResList = getDeletingExternalPins()) {
                is AuResult.Success -> {
                    deletingFPResList.value.forEach {
                        val result = deletePandoraCredential(it)
                        when (result) {
                            is AuResult.Failure -> LOG.debug("delete pandora fingerprint failure")
                            is AuResult.Success -> LOG.debug("delete pandora fingerprint success for ${it.xSlot}")
                        }
                    }
                }
                is AuResult.Failure -> {
                    LOG.debug("get all deleting external pins fail")
                }
            }

            // The keypad link is closed before the lock link is opened. The lock connection is
            // closed afterwards whether or not the open or the sync succeeded.
            keypad.closeBLConnectionForNow()
            when (val result = lockConnection.open(lock)) {
                is AuResult.Success -> {
                    /*
                    Ble status of lock changed, need refresh the lock.
                     */
                    lock = result.value
                    syncAssociatedPinsToLock()
                }
                is AuResult.Failure -> {
                    LOG.debug("sync associated pins to lock failure")
                }
            }
            lockConnection.close()

            viewStateFlow.value = ViewModelResult.Success.Factory.forEvent(ViewState.QuitRegistrationCompleted)
        }
    }

    /**
     * Needs doPrepareRegisterFinger to have reserved xSlot, and runs on viewModelScope's default
     * dispatcher. A successful load stores keyCode for the lock push. Failures are mapped in
     * order: a cause of PandoraConnectionError first, then the error itself being
     * FingerprintStateError, then a generic scanning error.
     */
    fun waitForScanningFingerprintCompleted() {
        viewModelScope.launch {
            // update pandora fingerprint state to LOADED.
            val executeType = PandoraFingerExecuteType.LoadIntentCommit(
                keypad,
                userId,
                xSlot
            )
            val operationResult = PandoraFingerprintManager(keypadRepository, executeType).execute()
            when (operationResult) {
                is AuResult.Success -> {
                    LOG.debug("register pandora fingerprint success")
                    keyCode = operationResult.value.keyCode
                    viewStateFlow.value =
                        ViewModelResult.Success.Factory.forEvent(ViewState.ScanFingerprintForPandoraSuccess)
                }
                is AuResult.Failure -> {
                    LOG.warn("update pandora fingerprint to LOADED fail: ${operationResult.error}")
                    val error = operationResult.error
                    if (error.cause is FingerprintErrors.PandoraConnectionError) {
                        viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                            "Failed to connect keypad",
                            FingerprintErrors.PandoraConnectionError
                        )
                    } else if (error is FingerprintErrors.FingerprintRegistrationErrors.FingerprintStateError){
                        viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                            "fingerprint state error",
                            FingerprintErrors.FingerprintRegistrationErrors.FingerprintStateError
                        )
                    } else {
                        viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                            "unable to complete the fingerprint registration",
                            FingerprintErrors.FingerprintRegistrationErrors.ScanningFingerprintError
                        )
                    }
                }
            }
        }
    }

    /**
     * Final step. It opens the lock over BLE, removes DELETING associated pins, fetches the user's
     * associated slot and pushes a pin built from keyCode, pandoraCredentialId and the user's
     * current access rule. Only a successful push publishes FingerprintRegistrationSuccess.
     * lockConnection is not closed in this method; onCleared shuts it down.
     */
    fun syncAssociatedPinToLock() {
        viewModelScope.launch(workDispatcher) {
            when (val result = lockConnection.open(lock)) {
                is AuResult.Success -> {
                    // The refreshed lock from open() replaces the field so the sync and push below
                    // see the new connection state.
                    lock = result.value
                    /*
                        Sync the deleting associated pins to the lock first.
                     */
                    when (syncAssociatedPinsToLock()) {
                        is AuResult.Success -> {
                            // keeping the view as processing for now
                        }
                        is AuResult.Failure -> {
                            setLockConnectionError("sync associated pin to lock error")
                            return@launch
                        }
                    }
                }
                is AuResult.Failure -> {
                    // Failing to open the lock is reported as a Bluetooth connection error, unlike
                    // the later failures, which use the generic lock-connection error.
                    LOG.error("connect to lock failed, the error info is ", result.error)
                    viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
                        "lock connection error",
                        FingerprintErrors.FingerprintRegistrationErrors.LockConnectionBluetoothError
                    )
                    return@launch
                }
            }

            /*
            Set related info.
             */
            val apSlot = keypadRepository.getAssociatedSlotForUser(resolvedLockId, userId)
            // The slot fetch happens only after the DELETING pins were synced, so the lock has
            // already dropped the old associated pins when this slot is requested.
            if (apSlot is AuResult.Failure) {
                LOG.error("got the slot fail for associated pin error: " + apSlot.error)
                setLockConnectionError("get slot error for associated pin")
                return@launch
            }
            LOG.debug("got the slot success for associated pin")
            // The user may be missing if init ran with an empty userId and no invite was sent.
            // This is reported as the same slot error.
            if (user == null) {
                LOG.error("We got slot for user associated pin error but User data is null")
                setLockConnectionError("get slot error for associated pin")
                return@launch
            }
            // The null case returned just above, so both user!! uses here see a value.
            val accessParameters = GuestManagementUtils.getCurrentUserRule(user!!, lock)
            val credential = Credential(
                resolvedLockId,
                (apSlot as AuResult.Success).value.slot,
                CredentialType.ASSOCIATED_PIN,
                null,
                keyCode,
                EntryCodeSchedule(
                    accessParameters
                ),
                EntryCodeUser(user!!),
                pandoraCredentialId
            )
            /*
            Put associated pin to lock.
             */
            when (EntryCodeSequenceDriverV2.Builder().push(credential, lock, credential.user, TransportMode.BLEOnly(lockConnection), null).execute()) {
                is AuResult.Success -> {
                    viewStateFlow.value = ViewModelResult.Success.Factory.forEvent(
                        ViewState.FingerprintRegistrationSuccess(productImageUrl)
                    )
                }
                is AuResult.Failure -> {
                    setLockConnectionError("send associated pin to lock error")
                }
            }
        }
    }

    /**
     * Shared reporter for every lock-side failure after the lock connection has opened.
     */
    private fun setLockConnectionError(errorMessage: String) {
        viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
            errorMessage,
            FingerprintErrors.FingerprintRegistrationErrors.LockConnectionOtherError
        )
    }

    /**
     * Shared reporter for server failures, published as FingerprintErrors.NetworkFailure.
     */
    private fun setNetworkError(errorMessage: String) {
        viewStateFlow.value = ViewModelResult.Failure.Factory.forEvent(
            errorMessage,
            FingerprintErrors.NetworkFailure
        )
    }

    /**
     * Looks up resources by keypad serial, so it needs init to have set keypad. Success appends
     * the registration steps and publishes DeviceResource as an initialization result, while
     * failure is published as an event, which tryAgainOnResourceFailure answers.
     */
    fun loadDeviceResource() {
        viewModelScope.launch(workDispatcher) {
            val deviceResourceResult = deviceResourceRepository.getDeviceResourcesCoroutine(
                null,
                keypad.serial,
                null,
                true
            )
            if (deviceResourceResult is AuResult.Success) {
                LOG.debug("Get device resource from server successfully.")
                registrationSteps.addAll(deviceResourceResult.value.registrationSteps ?: emptyList())
                /*
                For product image url.
                 */
                productImageUrl = deviceResourceResult.value.mainImageUrls?.productImage ?: ""
                viewStateFlow.value =
                    ViewModelResult.Success.Factory.forInitialization(ViewState.DeviceResource(productImageUrl))
            } else {
                LOG.debug("Get device resource from server failed.")
                viewStateFlow.value =
                    ViewModelResult.Failure.Factory.forEvent(
                        "Network error when get device resource",
                        FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure
                    )
            }
        }
    }

    /**
     * Synchronous counterpart of loadDeviceResource that reads the response passed in from setup.
     * A missing response or a missing branded image URL is reported as a ResourceNetworkFailure
     * event.
     */
    fun loadDeviceResourceFromSetup() {
        setupResourcesResponse?.let {
            LOG.debug("Get device resource from server successfully.")
            /*
            Set registrationSteps.
             */
            val registrationSteps = it.appDevices?.registrationSteps ?: emptyList()
            this.registrationSteps.addAll(registrationSteps)
            val deviceBrandedImageURL = it.deviceBrandedImageURL
            if (deviceBrandedImageURL != null)  {
                productImageUrl = deviceBrandedImageURL
                viewStateFlow.value =
                    ViewModelResult.Success.Factory.forInitialization(
                        ViewState.DeviceResource(
                            productImageUrl
                        )
                    )
            } else {
                reportResourceFailure(this)
            }
        } ?: kotlin.run {
            LOG.error("Get device resource failed. setupResourceResponse is null")
            viewStateFlow.value =
                ViewModelResult.Failure.Factory.forEvent(
                    "Network error when get device resource",
                    FingerprintErrors.FingerprintRegistrationErrors.ResourceNetworkFailure
                )
        }
    }

    /**
     * Shuts the lock connection down before re-enabling background sync, so a resumed sync does
     * not run while this connection is still active.
     */
    override fun onCleared() {
        lockConnection.shutdownNow()
        BackgroundSyncTask.setEnabled(true)
        super.onCleared()
    }

    @UiThread
    fun tryAgainOnPandoraConnectionError() {
        viewStateFlow.value =
            ViewModelResult.Success.Factory.forEvent(ViewState.TryAgainOnPandoraConnectionError)
    }

    /**
     * During setup the retry signal is published and preparation restarts at once, repeating the
     * connection attempt and the pin cleanup.
     */
    fun setupTryOnPandoraConnectionError() {
        viewStateFlow.value =
            ViewModelResult.Success.Factory.forEvent(ViewState.SetupTryOnPandoraConnectionError)
        doPrepareRegisterFinger()
    }

    @UiThread
    fun tryAgainOnScanFingerError() {
        viewStateFlow.value =
            ViewModelResult.Success.Factory.forEvent(ViewState.TryAgainWhenScanFingerError)
    }

    @UiThread
    fun tryAgainOnSyncLockError() {
        viewStateFlow.value =
            ViewModelResult.Success.Factory.forEvent(ViewState.TryAgainWhenSyncLockError)
    }

    @UiThread
    fun tryAgainOnResourceFailure() {
        viewStateFlow.value =
            ViewModelResult.Success.Factory.forEvent(ViewState.TryAgainOnResourceFailure)
    }
}
