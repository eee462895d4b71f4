package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues
import com.brabefen.luna.ui.settings.accessManagement.model.DeviceTitleItem
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.model.manageduser.UserAccessibleAlarm
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    application: Application,
    @Assisted private val args: AccessControlViewModelArgs,
    private val houseRepository: HouseRepository,
    private val doorbellRepository: DoorbellRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val alarmRepository: AlarmRepositoryImpl,
    private val lockRepository: LockRepository,
    private val dataStreamMediator: RxDataStreamMediator,
    private val doorbellEventDetailRemoteDataSource: DoorbellEventDetailRemoteDataSource,
    val dispatcher: CoroutineDispatcher,
    private val managedLockConnection: ManagedLockConnection
) :
    AndroidViewModel(application) {

    //Holds the result of the view state load
    private val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()

    private var isRefreshPending = false

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    @VisibleForTesting
    fun isCurrentUserGuestOrNone(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock
    ): Boolean {
        // Invited users can never be the current user, so they always give false.
        val matchesUser =
            when (userWrapper) {
                is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                    User.currentUser() == userWrapper.user
                }

                is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                    false
                }
            }
        // True only when the wrapper is the signed-in user and their lock access is GUEST or NONE.
        return matchesUser && (userAccessibleLock.accessLevel == AccessLevel.GUEST
                || userAccessibleLock.accessLevel == AccessLevel.NONE)
    }

    // True when the user only has single-credential lock access: no doorbells, window systems or alarm
    @VisibleForTesting
    fun isLockCredentialOnlyUser(accessDevices: ManagedUserDevices): Boolean {
        // A blank alarmId counts as having no alarm.
        return areAllLocksSingleCredential(accessDevices.locks)
                && accessDevices.doorbells.isEmpty()
                && accessDevices.waSystems.isEmpty()
                && accessDevices.alarm.alarmId.isBlank()
    }

    //Creating Discrete Menu Item Types for the ItemList Creation
    private fun createTitleItem(
        userWrapper: AccessControlViewState.UserWrapper, deviceName: String
    ): AccessControlBaseItem {
        return DeviceTitleItem(
            listId = AccessControlModelType.TYPE_TITLE, deviceName = deviceName, userWrapper = userWrapper
        )
    }

    /**
     * Builds the segmented access item for a window system. The add and delete icons depend on the
     * access level and on whether the wrapper is a registered user.
     */
    private fun createWaSystemItem(
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem
    ): AccessControlBaseItem {
        val value: AccessControlSettingItemValues
        val showAdd: Boolean
        val showDelete: Boolean
        // OWNER always shows delete, but shows add only for a registered user other than the
        // current user. For GUEST and other levels, add and delete are shown together and only for
        // registered users, never for invited ones.
        when (userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER -> {
                val wrapper = userWrapper as? AccessControlViewState.UserWrapper.RegisteredUserWrapper
                val rightnessOfRemovingICon =
                    wrapper != null && currentUser != wrapper.user

                value = AccessControlSettingItemValues.STATE_OWNER
                showAdd = rightnessOfRemovingICon
                showDelete = true
            }

            AccessLevel.GUEST -> {
                value = AccessControlSettingItemValues.STATE_GUEST
                showAdd = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper
                showDelete = showAdd
            }

            else -> {
                value = AccessControlSettingItemValues.STATE_NONE
                showAdd = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper
                showDelete = showAdd
            }
        }

        return AccessControlSettingsItem(
            listId = AccessControlModelType.TYPE_WA_ACCESS,
            value = value,
            showAdd = showAdd,
            displaySegmentedButton = true,
            showDelete = showDelete,
            userWrapper = userWrapper,
            waDeviceID = userAccessibleWASystem.systemID,
            true
        )
    }

    /**
     * Appends the alarm section to itemList in place: a title, then whichever alarm items apply to
     * the user's access level.
     */
    private fun addAlarmItems(
        itemList: MutableList<AccessControlBaseItem>,
        alarmsMap: Map<String, AlarmHub>,
        userAccessibleAlarm: UserAccessibleAlarm,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        credentialsResponse: CredentialsResponse?,
        houseId: String?
    ) {
        // The current user counts as alarm owner when the house has any owned alarm hub, not this
        // specific one. A null or blank houseId always gives false.
        val isCurrentUserOwner = if (!houseId.isNullOrBlank()) {
            currentUser.getHouse(houseId)?.ownedAlarmHubs()?.isNotEmpty() == true
        } else {
            false
        }

        // find takes the first matching credential, so with several PIN codes only the first is
        // shown. It is null when none exist.
        val keypadCode =
            userAccessibleAlarm.credentials.find { it.type == AlarmCredentialType.PinCode.value }
        val keyfob =
            userAccessibleAlarm.credentials.find { it.type == AlarmCredentialType.KeyFob.value }

        itemList.add(
            createTitleItem(
                userWrapper,
                getApplication<Application>().resources.getString(R.string.access_management_items_title_alarm)
            )
        )

        // ALARM_CODE users get no alarm access item and no key fob item, only the code, schedule,
        // area and send-code items.
        if (userAccessibleAlarm.accessLevel != AccessLevel.ALARM_CODE) {
            itemList.add(
                createAlarmItem(
                    currentUser = currentUser,
                    userWrapper = userWrapper,
                    userAccessibleAlarm = userAccessibleAlarm,
                    alarmsMap = alarmsMap
                )
            )
        }

        // The create functions may return null, in which case nothing is added. The final list
        // order is title, access, code, schedule, areas, key fob, send code.
        createAlarmCodeItem(
            userWrapper = userWrapper,
            pinCredentials = keypadCode,
            userAccessibleAlarm = userAccessibleAlarm,
            isCurrentUserOwner = isCurrentUserOwner
        )?.let {
            itemList.add(it)
        }

        /*
         * Add access schedule setting item if alarm is available to setup the schedules
         */
        when (userAccessibleAlarm.accessLevel) {
            // A schedule item is only offered for these levels. If the hub is missing from
            // alarmsMap the item is skipped and an error is logged.
            AccessLevel.OWNER,
            AccessLevel.GUEST,
            AccessLevel.ALARM_CODE -> {
                val item = alarmsMap[userAccessibleAlarm.alarmId]?.let {
                    getAlarmAccessScheduleSetting(
                        userWrapper = userWrapper,
                        userAccessibleAlarm = userAccessibleAlarm,
                        alarmHub = it,
                        isCurrentUserOwner = isCurrentUserOwner,
                        credentials = credentialsResponse
                    )
                }

                if (item != null) {
                    itemList.add(item)
                } else {
                    logger.error("Alarm hub null")
                }
            }
            else -> {}
        }

        /*
         * Add security area item if alarm is available
         */
        createAlarmSecurityAreasItem(
            userWrapper = userWrapper,
            alarmsMap = alarmsMap,
            userAccessibleAlarm = userAccessibleAlarm,
            isCurrentUserOwner = isCurrentUserOwner
        )?.let {
            itemList.add(it)
        }

        if (userAccessibleAlarm.accessLevel != AccessLevel.ALARM_CODE) {
            createAlarmKeyFobItem(
                userWrapper = userWrapper,
                credentials = keyfob,
                userAccessibleAlarm = userAccessibleAlarm,
                isCurrentUserOwner = isCurrentUserOwner
            )?.let {
                itemList.add(it)
            }
        }

        createSendAlarmCodeItem(
            userWrapper = userWrapper,
            userAccessibleAlarm = userAccessibleAlarm,
            credentials = keypadCode
        )?.let {
            itemList.add(it)
        }
    }

    /**
     * Loads the View State asynchronously.
     */
    @SuppressLint("CheckResult")
    fun loadAccessControlViewState(): Boolean {
        // Refuses a second load while one is running, so concurrent taps never start overlapping
        // loads; the false return tells the caller nothing was started.
        if (viewStateLiveData.value is ViewModelResult.Processing) {
            return false
        }
        // Set synchronously, not posted, so a call straight after this one already sees
        // Processing. The previous value is passed along so any earlier result can stay on screen
        // while loading.
        viewStateLiveData.value =
            ViewModelResult.Processing.forInitialization(viewStateLiveData.value)

        viewModelScope.launch(dispatcher) {
            // postValue is needed because this runs on the injected dispatcher, which may not be
            // the main thread.
            viewStateLiveData.postValue(loadResult())
        }
        return true
    }

    /**
     * Adds the items for an accessible window system
     */
    private fun addWindowSystemItems(
        windowSystem: UserAccessibleWASystem,
        itemList: ArrayList<AccessControlBaseItem>,
        windowSystemMap: Map<String, WindowActuatorSystem>,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper
    ) {
        // Systems that are not in the local database add no items at all.
        val waSystem = windowActuatorSystemRepository.getSystemFromDb(windowSystem.systemID)
        if (waSystem != null) {
            if (waSystem.supportOmniHub()) {
                addOmniHubItems(itemList, windowSystemMap, windowSystem, currentUser, userWrapper)
                // Hub-only systems get just the Omni hub items. The window actuator items are
                // added only when actuators are present.
                if (!windowActuatorSystemRepository.hubOnly(windowSystem.systemID)
                ) { // If there is an OmniActuator then add the WA items
                    appendWindowSystemItems(
                        itemList,
                        windowSystemMap,
                        windowSystem,
                        currentUser,
                        userWrapper
                    )
                }
            } else {
                appendWindowSystemItems(itemList, windowSystemMap, windowSystem, currentUser, userWrapper)
            }
        }
    }

    /**
     * Add schedule and access item if device has accessible Omni hub
     */
    private fun addOmniHubItems(
        itemList: MutableList<AccessControlBaseItem>,
        windowSystemMap: Map<String, WindowActuatorSystem>,
        userAccessibleWASystem: UserAccessibleWASystem,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper
    ) {
        itemList.add(createTitleItem(userWrapper, userAccessibleWASystem.hubName))

        itemList.add(createOmniAccessItem(currentUser, userWrapper, userAccessibleWASystem))

        // Only owners get the schedule item, and only when the system is present in
        // windowSystemMap.
        if (userAccessibleWASystem.accessLevel == AccessLevel.OWNER) {
            windowSystemMap[userAccessibleWASystem.systemID]?.let { waSystem ->
                val item = getWindowSystemAccessScheduleSetting(
                    userWrapper,
                    userAccessibleWASystem,
                    waSystem
                )
                item?.let { itemList.add(item) }
            }
        }
    }

    /**
     * Adds the items for an accessible lock
     */
    private fun addLockItems(
        itemList: MutableList<AccessControlBaseItem>,
        lockMap: Map<String, Lock>,
        userAccessibleLock: UserAccessibleLock,
        userAccessibleDoorbells: List<UserAccessibleDoorbell>,
        pairedDoorbells: List<Doorbell>,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        isUserSubscribed: Boolean
    ) {

        // The title and lock access item are always added, even for NONE, UNKNOWN and MANAGER
        // levels, which get no credential items.
        itemList.add(createTitleItem(userWrapper, userAccessibleLock.lockName))
        val lock = lockMap[userAccessibleLock.lockId]

        val lockItem = createLockItem(
            currentUser,
            userWrapper,
            userAccessibleLock,
            isUserSubscribed
        )
        itemList.add(lockItem)

        // The schedule item is only added when the lock item is a settings item whose state is not
        // STATE_NONE, and only if the lock is in lockMap. Any other lock item type also ends up in
        // the else branch.
        val settingsItem = lockItem as? AccessControlSettingsItem
        if (settingsItem != null && settingsItem.value != AccessControlSettingItemValues.STATE_NONE) {
            //Add schedule setting item if lock is available
            lock?.let { accessSchedule ->
                getAccessScheduleSetting(userWrapper, userAccessibleLock, accessSchedule)
                    ?.apply { itemList.add(this) }
            }
        } else {
            logger.debug("user level is none, needn't show schedule.")
        }

        when (userAccessibleLock.accessLevel) {
            AccessLevel.OWNER,
            AccessLevel.GUEST,
            AccessLevel.ALARM_CODE -> {
                createEntryCodeItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                createRfidItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                // The feature flag picks exactly one of the single or multi fingerprint items,
                // never both.
                if (AppFeaturesModel.isEnable400SeriesFingerprint()) {
                    createFingerprintItem(userWrapper, userAccessibleLock, lock)?.let {
                        itemList.add(it)
                    }
                } else {
                    createMultiFingerprintItem(userWrapper, userAccessibleLock, lock)?.let {
                        itemList.add(it)
                    }
                }

                // Doorbell items follow the order of pairedDoorbells. A paired doorbell appears
                // only if the user can access it, matched by ID to the first accessible doorbell.
                if (userAccessibleDoorbells.isNotEmpty()) {
                    for (pairedDoorbell in pairedDoorbells) {
                        logger.debug("matching for pairedDoorbell $pairedDoorbell")
                        val foundDoorbell =
                            userAccessibleDoorbells.firstOrNull { it.doorbellId == pairedDoorbell.ID }
                        foundDoorbell?.also { doorbell ->
                            logger.debug("found, adding item for \n    $pairedDoorbell \n  $doorbell")
                            itemList.add(
                                createDoorbellItem(userWrapper, pairedDoorbell, doorbell)
                            )
                        }
                    }
                }
                createFaceItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                createPalmItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
                if (AppFeaturesModel.isPandoraFingerprintEnabled()){
                    createPandoraFingerprintItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
                }
                // The inside-door PIN item needs a known lock that reports the capability. With no
                // lock in lockMap it is skipped.
                lock?.capabilities?.apply {
                    if (supportsInsideDoorPinCredential) {
                        insideDoorPinItem(userWrapper, userAccessibleLock, lock)?.let {
                            itemList.add(it)
                        }
                    }
                }
            }

            // Single-credential levels show only the item for their own credential type.
            AccessLevel.KEYPAD_ONLY -> {
                createEntryCodeItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

            AccessLevel.RFID_ONLY -> {
                createRfidItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

            // Pandora fingerprint is added beside the multi fingerprint item when its flag is on,
            // unlike the full-access branch, which switches on the 400-series flag.
            AccessLevel.FINGERPRINT_ONLY -> {
                createMultiFingerprintItem(userWrapper, userAccessibleLock, lock)?.let {
                    itemList.add(
                        it
                    )
                }
                if (AppFeaturesModel.isPandoraFingerprintEnabled()){
                    createPandoraFingerprintItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
                }
            }

            AccessLevel.FACE_ONLY -> {
                createFaceItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

            AccessLevel.PALM_ONLY -> {
                //Palm Biometrics
                createPalmItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

            AccessLevel.NONE,
            AccessLevel.UNKNOWN -> {
                //Unknown Access Level or none user can not set credentials
                logger.debug("none user can not set credentials")
            }

            AccessLevel.INSIDE_DOOR_PIN_ONLY -> {
                insideDoorPinItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }
            // MANAGER adds no credential items here.
            AccessLevel.MANAGER -> {
            }
        }
    }

}
