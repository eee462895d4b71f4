/*
 * Drives the registration of a lock as an ordered sequence of server and Bluetooth-related steps,
 * exposing progress, titles and errors to the screen through a single view-state flow. Navigation
 * arguments in the saved state seed a mutable RegisterData record that each step reads and updates
 * (house, lock id, serial, owners). performCurrentRegistrationStep runs the step held in
 * currentStep; each step launches a coroutine on the injected IO dispatcher and, on success, calls
 * goToNextStep, which picks the next step and runs it, so one call chains through to Complete. A
 * failure leaves currentStep unchanged and writes an error into the state, so calling
 * performCurrentRegistrationStep again retries the same step. The module step only flags the state
 * and resumes when handleModuleRegistrationResult reports back.
 */
package com.brabefen.luna.ui.setup.lock.register.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.analytics.setupDevicesEvent.model.StatusLoading
import com.brabefen.luna.analytics.setupMetrics.UnityLockRegistrationStatus
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.lock.AddLockToHouseRequest
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.ui.common.model.UserModel
import com.brabefen.luna.ui.setup.lock.register.view.RegisterLockError
import com.brabefen.luna.ui.setup.lock.register.view.RegisterLockViewState
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegistrationState
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.capitalized
import com.brabefen.luna.utils.getOwnedHousesWithoutIntegratedLocks
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.UnknownHostException
import java.util.Collections
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * Hilt supplies the dispatcher, saved state and repositories; the SavedStateHandle holds the
 * arguments the screen was opened with, read once when registerData is built.
 */
@HiltViewModel
class RegisterLockViewModel @Inject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val savedState: SavedStateHandle,
    private val brandedUrlCreator: BrandedUrlCreator,
    private val houseRepository: HouseRepository,
    private val lockCapabilitiesRepository: LockCapabilitiesRepository,
    private val lockRepository: LockRepository,
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(RegisterLockViewModel::class.java.simpleName)
    }

    /**
     * Mutable record shared by all steps. Missing string arguments fall back to defaults and a
     * missing scanned-lock list to an empty list; the lock's host hardware id, serial and
     * capabilities stay null when absent. Later steps overwrite house, lock id, serial, name and
     * owners in place, and the lock published in the view state is this same instance.
     */
    private val registerData: RegisterData = RegisterData(
        House(""),
        Lock(savedState.get<String>("lock_id") ?: "").apply {
            hostHardwareID = savedState.get<String>("host_hardware_id")
            serial = savedState.get<String>("lock_sn")
            // These capabilities are not changed by updateLockCapabilities; goToNextStep reads
            // their standalone flag to decide whether module registration runs.
            capabilities = savedState.get<LockCapabilities>("lock_capabilities")
        },
        HashSet<UserModel>(),
        savedState.get<ArrayList<String>>("scanned_lock") ?: arrayListOf(),
        savedState.get<String>("product_image_url") ?: "",
        savedState.get<String>("failed_to_register_msg")
    )

    // Registration steps, in the order they are performed
    enum class RegistrationStep {
        CreateHouse,
        AddLockToHouse,
        GetLockInfo,
        UpdateLockCapabilities,
        AddOwnersToLock,
        RegisterModule,
        Complete
    }

    /**
     * The state starts with the lock and product image so the screen can draw them before any step
     * runs; each later change goes through update, which applies it atomically even when
     * coroutines on the IO dispatcher write concurrently.
     */
    private val mutableState = MutableStateFlow(
        RegisterLockViewState(
            lock = registerData.lock,
            productImageUrl = registerData.productImageUrl
        )
    )
    private val state: StateFlow<RegisterLockViewState> = mutableState.asStateFlow()
    val viewState
        get() = state

    /**
     * Set only in init; hasOwnedHouses returns it, so a house added later through
     * updateCreatedHouse does not change it.
     */
    private var ownedHousesFound = false

    /**
     * Null means registration has not started; performCurrentRegistrationStep chooses the first
     * step on its first call, and goToNextStep advances it after each successful step.
     */
    var currentStep: RegistrationStep? = null

    /**
     * Computes the step after currentStep, stores it and runs it at once, so a successful step's
     * call here starts the next request. Complete maps to itself, so calling again just
     * republishes the completed state; a null step stays null, which makes
     * performCurrentRegistrationStep pick the first step.
     */
    fun goToNextStep() {
        val newStep = when (currentStep) {
            RegistrationStep.CreateHouse ->
                RegistrationStep.AddLockToHouse
            RegistrationStep.AddLockToHouse ->
                RegistrationStep.GetLockInfo
            RegistrationStep.GetLockInfo ->
                RegistrationStep.UpdateLockCapabilities
            RegistrationStep.UpdateLockCapabilities -> {
                // Owners are added only when some were selected; after that, a lock whose
                // capabilities say standalone skips module registration. Example: no owners and
                // standalone true goes straight to Complete; no owners with capabilities null or
                // standalone false goes to RegisterModule.
                if (registerData.owners.isEmpty()) {
                    if (registerData.lock.capabilities?.standalone == true)
                        RegistrationStep.Complete
                    else
                        RegistrationStep.RegisterModule
                } else {
                    RegistrationStep.AddOwnersToLock
                }
            }
            RegistrationStep.AddOwnersToLock -> {
                if (registerData.lock.capabilities?.standalone == true)
                    RegistrationStep.Complete
                else
                    RegistrationStep.RegisterModule
            }
            RegistrationStep.RegisterModule ->
                RegistrationStep.Complete
            RegistrationStep.Complete ->
                currentStep
            else ->
                currentStep
        }
        logger.debug("RegisterLockViewModel -> goToNexStep: {}", newStep)
        currentStep = newStep
        performCurrentRegistrationStep()
    }

    /**
     * Users who already own houses without integrated locks get those ids in the state to choose
     * from, and no default names are made; otherwise, or with no current user, a default house and
     * lock name are set so CreateHouse has a name to send.
     */
    init {
        User.currentUser()?.let { user ->
            val houses = user.getOwnedHousesWithoutIntegratedLocks()
            if (houses.isNotEmpty()) {
                ownedHousesFound = true
                mutableState.update { state ->
                    state.copy(ownedHouseIds = houses.map { it.houseID })
                }
            } else {
                createHouseAndLockName()
            }
        } ?: createHouseAndLockName()
    }

    /**
     * The house name is the localized default formatted with the current user's first name, and
     * the lock name is the plain localized default; both go into registerData, not the view state.
     */
    private fun createHouseAndLockName() {
        val houseName =
            getApplication<Application>().getString(R.string.default_home_name, User.currentUser()?.firstName)
        logger.debug("RegisterLockViewModel -> createHouseAndLockName houseName: $houseName")
        registerData.house.name = houseName

        val lockName = getApplication<Application>().getString(R.string.default_luna_lock_name)
        registerData.lock.name = lockName
    }

    /**
     * Records the house picked on screen. The state gets its id plus the names of locks already in
     * it, taken from the cached current user, or an empty list when there is no user or the house
     * is not found. registerData.house becomes a new House with only this id and name, so a later
     * first start goes to AddLockToHouse when the id is not empty.
     */
    fun updateSelectedHouse(houseId: String, houseName: String) {
        logger.debug("RegisterLockViewModel -> updateSelectedHouse - houseName: $houseName")
        //update house
        User.currentUser()?.let {
            val lockNames = it.getHouse(houseId)?.houseLocks()?.map { lock -> lock.name } ?: emptyList()
            mutableState.update { state ->
                state.copy(houseId = houseId, lockNames = lockNames)
            }
        } ?: mutableState.update { state ->
            state.copy(houseId = houseId, lockNames = emptyList())
        }

        registerData.house = House(houseId).apply {
            name = houseName
        }
    }

    /**
     * 1. Create new house
     */
    fun createHouse(): Job {
        // On success the created house is added to the cached user and a fresh House with its id
        // and name replaces registerData.house before advancing to AddLockToHouse. On failure the
        // cause is mapped to a screen error and the step stays CreateHouse for a retry.
        return viewModelScope.launch(dispatcher) {
            ViewModelException.buildViewModelResult(
                response = houseRepository.createHouse(registerData.house.name),
                opType = OperationType.EVENT,
                doOnFailure = {
                    logger.error("RegisterLockViewModel -> createHouse failed")
                    mutableState.update { state ->
                        state.copy(error = toRegisterLockError(it.cause))
                    }
                }
            ) {
                logger.debug("RegisterLockViewModel -> createHouse successfully")

                User.currentUser()?.addHouse(it)
                val newHouse = House(it.houseID).apply {
                    name = it.name
                }
                registerData.house = newHouse
                goToNextStep() //goto adding lock
            }
        }
    }

    /**
     * 2. Add the property of the lock model retrieved from previous state
     */
    fun addLockToHouse(): Job {
        // Without a serial the lock is added by its known id and host hardware id; with a serial
        // the server gets the serial and the scanned serials and returns the lock id.
        return if (registerData.lock.serial == null) {
            addLockWithoutSerialToHouse()
        } else {
            addLockWithSerialToHouse()
        }
    }

    /**
     * The request carries the known lock id, so registerData.lock.id is left as is on success.
     * Both outcomes record the duration of the registering-device loading page opened in
     * performCurrentRegistrationStep.
     */
    private fun addLockWithoutSerialToHouse(): Job {
        return viewModelScope.launch(dispatcher) {
            ViewModelException.buildViewModelResult(
                response = lockRepository.addLockToHouse(
                    houseId = registerData.house.houseID,
                    AddLockToHouseRequest(
                        lockID = registerData.lock.id, //set lockID
                        hostHardwareID = registerData.lock.hostHardwareID, //set host
                        name = registerData.lock.name
                    )
                ),
                opType = OperationType.EVENT,
                doOnFailure = {
                    logger.error("RegisterLockViewModel -> addLockToHouse failed")
                    SetupDevicesFlowAnalytic.logEventPageDuration(
                        PageTracking.LOADING_PAGE,
                        EventId.REGISTER_DEVICE_LOADING_PAGE_DURATION
                    )
                    mutableState.update { state ->
                        state.copy(error = toRegisterLockError(it.cause))
                    }
                }
            ) {
                logger.debug("RegisterLockViewModel -> addLockToHouse successfully")
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.REGISTER_DEVICE_LOADING_PAGE_DURATION
                )
                goToNextStep() //goto add serial
            }
        }
    }

    /**
     * Only this path passes isCheckNotAdvertising, so an HTTP 403 here becomes
     * WrongDeviceFoundError instead of a server error. On success the lock id from the server
     * replaces registerData.lock.id, which getLockInfo and the later steps send.
     */
    private fun addLockWithSerialToHouse(): Job {
        return viewModelScope.launch(dispatcher) {
            ViewModelException.buildViewModelResult(
                response = lockRepository.addLockToHouse(
                    AddLockToHouseRequest(
                        name = registerData.lock.name,
                        hostHardwareID = registerData.lock.hostHardwareID, //set host
                        houseID = registerData.house.houseID, //set houseID
                        lockSN = registerData.lock.serial,
                        scannedLockSNs = registerData.scannedLocks
                    )
                ),
                opType = OperationType.EVENT,
                doOnFailure = {
                    logger.error("RegisterLockViewModel -> addLockToHouse failed")
                    SetupDevicesFlowAnalytic.logEventPageDuration(
                        PageTracking.LOADING_PAGE,
                        EventId.REGISTER_DEVICE_LOADING_PAGE_DURATION
                    )
                    mutableState.update { state ->
                        state.copy(error = toRegisterLockError(it.cause, true))
                    }
                }
            ) {
                logger.debug("RegisterLockViewModel -> addLockToHouse successfully")
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.REGISTER_DEVICE_LOADING_PAGE_DURATION
                )
                registerData.lock.id = it.lockID
                goToNextStep() //goto add serial
            }
        }
    }

    /**
     * 2.1 Get lock info to get the serial retrieved from step 2
     */
    fun getLockInfo(): Job {
        // Fetches the lock by the id from the previous step and stores its serial in registerData,
        // which the capabilities request sends next. Both outcomes close the configuring page
        // timer opened when this step began.
        return viewModelScope.launch(dispatcher) {
            ViewModelException.buildViewModelResult(
                response = lockRepository.getLockInfo(registerData.lock.id),
                opType = OperationType.EVENT,
                doOnFailure = {
                    logger.error("RegisterLockViewModel -> getLockInfo failed")
                    SetupDevicesFlowAnalytic.logEventPageDuration(
                        PageTracking.LOADING_PAGE,
                        EventId.CONFIGURE_LOADING_PAGE_DURATION
                    )
                    mutableState.update { state ->
                        state.copy(error = toRegisterLockError(it.cause))
                    }
                }
            ) {
                logger.debug("RegisterLockViewModel -> getLockInfo successfully lockSerial: {}", it.serial)
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.CONFIGURE_LOADING_PAGE_DURATION
                )
                registerData.lock.serial = it.serial
                goToNextStep() //goto Update lock capabilities
            }
        }
    }

    /**
     * Replaces the owner set, so duplicates collapse by UserModel equality. Whether the set is
     * empty when UpdateLockCapabilities finishes decides whether AddOwnersToLock runs.
     */
    fun updateSelectedOwners(owners: List<UserModel>) {
        logger.debug("RegisterLockViewModel -> updateSelectedOwners owners size: ${owners.size}")
        registerData.owners = HashSet(owners)
    }

    /**
     *  3. Update lock capabilities
     */
    @Suppress("TooGenericExceptionCaught")
    fun updateLockCapabilities(): Job {
        // A house sync is awaited first, bridging its Rx result with await, so the capabilities
        // request goes out only after the sync completes; an exception there or anywhere in the
        // block is caught below. On success the lock is flagged as needing a firmware update and
        // the install time is saved in epoch milliseconds before advancing.
        return viewModelScope.launch(dispatcher) {
            try {
                DatabaseSyncProxy.performHouseSync(
                    getApplication(),
                    registerData.house.houseID,
                    true
                ).await()

                ViewModelException.buildViewModelResult(
                    response = lockCapabilitiesRepository.updateDeviceCapabilitiesCoroutine(
                        CapabilitiesInput(
                            AAEDeviceType.LOCK.toQueryString(),
                            registerData.lock.id,
                            registerData.lock.serial,
                            null,
                            null,
                            registerData.lock.hostHardwareID,
                            null,
                            null
                        )
                    ),
                    opType = OperationType.EVENT,
                    doOnFailure = {
                        logger.error("RegisterLockViewModel -> updateLockCapabilities failed")
                        mutableState.update { state ->
                            state.copy(error = toRegisterLockError(it.cause))
                        }
                    }
                ) {
                    logger.debug("RegisterLockViewModel -> updateLockCapabilities successfully")
                    Prefs.setFirmwareUpdateMandatory(registerData.lock.id, true)
                    Prefs.setLockInstallDate(System.currentTimeMillis())
                    goToNextStep()
                }
            } catch (t: Exception) {
                logger.error("RegisterLockViewModel -> updateLockCapabilities failed")
                // The exception's cause is mapped when present, otherwise the exception itself.
                mutableState.update { state ->
                    state.copy(error = toRegisterLockError(t.cause ?: t))
                }
            }
        }
    }

    /**
     * 4. Add owners to lock
     */
    fun addOwnersToLock(): Job {
        // Adds each selected owner concurrently, one async call per owner, and waits for all
        // before deciding. Successes go into a synchronized list because the calls may finish on
        // different IO threads.
        return viewModelScope.launch(dispatcher) {
            val ownerSuccess = Collections.synchronizedList(arrayListOf<UserModel>())
            /* all errors found during adding owners to lock */
            var viewModelException: ViewModelException? = null

            registerData.owners.map { user ->
                async {
                    ViewModelException.buildViewModelResult(
                        response = lockRepository.addUserToLock(
                            fullName = user.fullName,
                            userId = user.id,
                            lockId = registerData.lock.id,
                            accessLevel = UserAccessLevel.OWNER.level
                        ),
                        onError = {
                            viewModelException = it
                        },
                        opType = OperationType.EVENT
                    ) {
                        ownerSuccess.add(user)
                    }
                }
            }.awaitAll()

            // Owners missing from the success list failed. If none failed the run advances;
            // otherwise the owner set shrinks to the failed ones, so a retry of this step re-sends
            // only those. Example: three owners with one failure leave a set of one; the error is
            // mapped from a recorded failure's cause, or is UnknownError when none was recorded.
            val ownerFailed = registerData.owners.filter { !ownerSuccess.contains(it) }
            if (ownerFailed.isEmpty()) {
                logger.debug("RegisterLockViewModel -> addOwnersToLock successfully")
                goToNextStep()
            } else {
                logger.error("RegisterLockViewModel -> addOwnersToLock failed: ${ownerFailed.size} owner(s)")
                registerData.owners = HashSet(ownerFailed)
                mutableState.update { state ->
                    state.copy(error = toRegisterLockError(viewModelException?.cause))
                }
            }
        }
    }

    /**
     * Maps a failure to the screen error. HTTP errors carry the branded support link: a 403
     * becomes WrongDeviceFoundError only when isCheckNotAdvertising is true, and any other code,
     * or a 403 without the flag, is ServerError. UnknownHostException gives NetworkError; anything
     * else, null included, is UnknownError. Example: a 500 from addLockWithSerialToHouse yields
     * ServerError.
     */
    @Suppress("ComplexMethod")
    private fun toRegisterLockError(error: Throwable?, isCheckNotAdvertising: Boolean = false): RegisterLockError {
        logger.error("RegisterLockViewModel -> checkApiErrorType error: $error")
        return error?.let {
            when (it) {
                is HttpException -> {
                    if (isCheckNotAdvertising && it.code() == 403) {
                        RegisterLockError.WrongDeviceFoundError(brandedUrlCreator.getBrandedUri(Urls.SUPPORT).toString())
                    } else {
                        RegisterLockError.ServerError(brandedUrlCreator.getBrandedUri(Urls.SUPPORT).toString())
                    }
                }

                is UnknownHostException ->
                    RegisterLockError.NetworkError()

                else ->
                    RegisterLockError.UnknownError()
            }
        } ?: RegisterLockError.UnknownError()
    }

    fun hasOwnedHouses() = ownedHousesFound.also {
        logger.debug("RegisterLockViewModel -> hasOwnedHouses: $it")
    }

    /**
     * Only updates registerData; the AddLockToHouse request sends this name, so a change takes
     * effect only if made before that step runs.
     */
    fun updateLockName(lockName: String) {
        logger.debug("RegisterLockViewModel -> updateLockName lockName: $lockName")
        registerData.lock.name = lockName
    }

    /**
     * Fills the state's owner list for display; a null identifier or name becomes an empty string
     * while a null thumbnail URL stays null. registerData.owners is untouched; only
     * updateSelectedOwners sets it.
     */
    fun setOwnerList(ownerList: List<User>) {
        logger.debug("RegisterLockViewModel -> setOwnerList size: ${ownerList.size}")
        mutableState.update { state ->
            state.copy(
                owners = ownerList.map {
                    UserModel(
                        it.bestIdentifier ?: "",
                        it.firstName ?: "",
                        it.lastName ?: "",
                        it.thumbnailUrl
                    )
                }
            )
        }
    }

    /**
     * With Bluetooth disabled the error asks for Bluetooth whatever the lock. Otherwise the module
     * type is the first two characters of the serial passed through capitalized and compared with
     * DeviceCode values: the M1 and M7 codes share one message, M2 has its own, and any other
     * value gets a generic message plus the troubleshooting link. Each carries the
     * failed-to-register message from the arguments.
     */
    private fun buildModuleError(): RegisterLockError {
        return when {
            BrabeFenBluetoothManager.isBleDisabled() ->
                RegisterLockError.BluetoothError()

            else -> {
                val deviceType = registerData.lock.serial.orEmpty().take(2).capitalized()
                when (deviceType) {
                    DeviceCode.M1_MODULE.value, DeviceCode.M7_MODULE.value ->
                        RegisterLockError.ModuleError(
                            R.string.toast_komodule_m1_not_registered,
                            failedToRegisterMessage = registerData.failedToRegisterMessage
                        )

                    DeviceCode.M2_MODULE.value ->
                        RegisterLockError.ModuleError(
                            R.string.toast_komodule_m2_not_registered,
                            failedToRegisterMessage = registerData.failedToRegisterMessage
                        )

                    else -> RegisterLockError.ModuleError(
                        R.string.toast_komodule_not_registered,
                        brandedUrlCreator.getBrandedUri(Urls.MODULE_TROUBLESHOOTING).toString(),
                        registerData.failedToRegisterMessage
                    )
                }
            }
        }
    }

    /**
     * Receives the outcome of module registration performed after the RegisterModule step flagged
     * the state. Each outcome first closes the module-registration page timer. Success advances to
     * Complete; a request to show instructions stops loading and shows the module error so the
     * user can follow it.
     */
    fun handleModuleRegistrationResult(
        result: AuResult<UnityModuleRegistrationState>,
        failureStep: UnityLockRegistrationStatus?
    ) = viewModelScope.launch(dispatcher) {
        when (result) {
            is AuResult.Success -> {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.CHECKING_MODULE_REGISTRATION_PAGE_DURATION
                )
                when (result.value) {
                    UnityModuleRegistrationState.RegistrationSuccess -> {
                        logger.debug("RegisterLockViewModel -> ModuleRegistration successfully")
                        goToNextStep()
                    }

                    UnityModuleRegistrationState.ShowRegistrationInstruction -> {
                        logger.debug("RegisterLockViewModel -> ModuleRegistration show registration instruction")
                        /* show instruction to customer in UI */
                        mutableState.update { state ->
                            state.copy(error = buildModuleError(), isLoading = false)
                        }
                    }
                }
            }
            is AuResult.Failure -> {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.LOADING_PAGE,
                    EventId.CHECKING_MODULE_REGISTRATION_PAGE_DURATION
                )
                // A null failureStep matches none of the listed statuses and falls through to the
                // general error mapped from the result's cause.
                logger.error("RegisterLockViewModel -> ModuleRegistration failed with failureStep: $failureStep")
                /* failure in one of these steps shows the module error screen */
                if (
                    failureStep == UnityLockRegistrationStatus.CHECK_UNITY_MODULE_REGISTRATION_STATUS ||
                    failureStep == UnityLockRegistrationStatus.GET_BLUETOOTH_CONNECTION ||
                    failureStep == UnityLockRegistrationStatus.CHECK_LOCK_STATE ||
                    failureStep == UnityLockRegistrationStatus.SYNC_UNITY_INFORMATION_ERROR_FETCHING_LOCK_INFO
                ) {
                    mutableState.update { state ->
                        state.copy(error = buildModuleError(), isLoading = false)
                    }
                } else {
                    /* when result is failure and happen in other steps, show general error */
                    mutableState.update { state ->
                        state.copy(error = toRegisterLockError(result.error.cause), isLoading = false)
                    }
                }
            }
        }
    }

    /**
     * Runs whatever currentStep holds; it is both the entry point and the retry after an error,
     * since failed steps leave currentStep unchanged. CreateHouse through AddOwnersToLock launch
     * coroutines and return at once; their results arrive through goToNextStep or the error state.
     */
    fun performCurrentRegistrationStep() {
        logger.debug("RegisterLockViewModel -> performRegistration with step: {}", currentStep)
        mutableState.update { state -> state.copy(error = null) } // always reset error when starting or retrying

        // first step to perform according to what registration data passed in
        if (currentStep == null) {
            // Start from add lock to house step or start from create house step
            currentStep = if (registerData.house.houseID.isNullOrEmpty()) {
                RegistrationStep.CreateHouse
            } else {
                RegistrationStep.AddLockToHouse
            }
            // Only the first call, while currentStep is null, opens the registering-device page
            // timer and sets the title; its starting step is CreateHouse when the house id is null
            // or empty and AddLockToHouse otherwise.
            SetupDevicesFlowAnalytic.logEventPageStart(
                PageTracking.LOADING_PAGE,
                SetupDevicesFlowAnalytic.generateEventDataPageStart(EventId.REGISTER_DEVICE_LOADING_PAGE).apply {
                    statusContent = StatusLoading.REGISTERING_DEVICE.value
                }
            )
            mutableState.update { state ->
                state.copy(lock = registerData.lock, titleRes = R.string.lock_setup_step_2_5)
            }
        }

        when (currentStep) {
            RegistrationStep.CreateHouse -> createHouse()
            RegistrationStep.AddLockToHouse -> addLockToHouse()
            RegistrationStep.GetLockInfo -> {
                // The configuring page timer is opened and loading shown before the request,
                // because getLockInfo logs this page's duration when it ends.
                SetupDevicesFlowAnalytic.logEventPageStart(
                    PageTracking.LOADING_PAGE,
                    SetupDevicesFlowAnalytic.generateEventDataPageStart(EventId.CONFIGURE_LOADING_PAGE).apply {
                        statusContent = StatusLoading.CONFIGURING.value
                    }
                )
                mutableState.update { state ->
                    state.copy(titleRes = R.string.lock_install_connect_your_device, isLoading = true)
                }
                getLockInfo()
            }
            RegistrationStep.UpdateLockCapabilities -> updateLockCapabilities()
            RegistrationStep.AddOwnersToLock -> addOwnersToLock()
            // No request is made here: the state flags module registration for the screen, and the
            // run resumes only when handleModuleRegistrationResult is called, whose success calls
            // goToNextStep.
            RegistrationStep.RegisterModule -> {
                SetupDevicesFlowAnalytic.logEventPageStart(
                    PageTracking.LOADING_PAGE,
                    SetupDevicesFlowAnalytic.generateEventDataPageStart(EventId.CHECKING_MODULE_REGISTRATION_PAGE).apply {
                        statusContent = StatusLoading.CHECKING_MODULE_REGISTRATION.value
                    }
                )
                mutableState.update { state ->
                    state.copy(
                        lock = registerData.lock,
                        titleRes = R.string.lock_register,
                        isModuleRegistration = true
                    )
                }
            }
            // Complete only publishes the final lock and clears the module flag; it launches
            // nothing, so repeated calls just republish.
            RegistrationStep.Complete -> {
                mutableState.update { state ->
                    state.copy(lock = registerData.lock, isModuleRegistration = false, isComplete = true)
                }
            }
            else -> {} // Do nothing
        }
    }

    /**
     * Puts a newly created house first in the owned-house list and selects it. Example: ids [a, b]
     * with houseId c give [c, a, b]. registerData.house is not changed here; updateSelectedHouse
     * does that.
     */
    fun updateCreatedHouse(houseId: String) {
        logger.debug("RegisterLockViewModel -> updateCreatedHouse")
        mutableState.update { state ->
            val ownedHouseIds = mutableListOf(houseId)
            ownedHouseIds.addAll(state.ownedHouseIds)
            state.copy(houseId = houseId, ownedHouseIds = ownedHouseIds)
        }
    }
}
