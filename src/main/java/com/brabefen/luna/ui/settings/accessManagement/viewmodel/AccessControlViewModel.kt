/*
 * Backs a view of one managed user's access within a house: it turns the user's accessible locks,
 * doorbells, window actuator systems and alarm into an ordered list of title and setting rows, and
 * it runs the multi-step removal of that user. loadAccessControlViewState starts a reload on the
 * IO dispatcher, loadResult picks the registered or invited path from the assisted arguments, and
 * the create and add helpers append rows section by section. The resulting AccessControlViewState
 * is published in viewStateLiveData and read back through getCurrentViewState by the alert and
 * removal methods, so those return early or fall back to defaults until a first load has
 * succeeded. Removal is a chain of AlertState events on alertStateLiveData: processUserInput
 * routes each answer, and removeUser deletes credentials over one shared lock connection, removes
 * the user on the server, syncs each owned lock and reports progress from 0 to 1.
 */
package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.os.Parcelable
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.data.dto.AlarmAccessSchedule
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ble2.BackgroundSyncTask
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.CredentialSyncDataChannel
import com.brabefen.luna.model.House
import com.brabefen.luna.model.InvitedUser
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.AccessSaveManager
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues.*
import com.brabefen.luna.ui.settings.accessManagement.model.DeviceTitleItem
import com.brabefen.luna.ui.settings.accessManagement.model.UserDetailItem
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.adapt
import com.brabefen.luna.utils.getStringFromNameList
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.google.common.collect.ArrayListMultimap
import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.RemoveUserResponse
import com.quabevan.model.data.manageduser.UserAccessibleAlarmCredentials
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ConfiguredValue
import com.quabevan.model.manageduser.ManagedUserDevices
import com.quabevan.model.manageduser.UserAccessibleAlarm
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import com.quabevan.model.supporting.credentials.schedule.CredentialAccessType
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.model.supporting.credentials.schedule.ScheduleType
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.ArrayList
import java.util.HashMap
import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.RawValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt builds this through the assisted factory named in the annotation, which supplies the
 * AccessControlViewModelArgs; every other dependency is injected. The arguments are kept in a
 * private val and never replaced, so every reload rebuilds the page for the same user or
 * invitation.
 */
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    @Assisted accessControlData: AccessControlViewModelArgs,
    private val houseRepository: HouseRepository,
    private val doorbellRepository: DoorbellRepository,
    private val accessControlRepository: AccessControlRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val waSystemRepository: WindowActuatorSystemRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val alarmRepository: AlarmRepositoryImpl,
    private val lockRepository: LockRepository,
    brabeFenAPIClientWrapper: BrabeFenAPIClientWrapper,
    private val dataStream: RxDataStreamMediator,
    private val doorbellEventDetailRemoteDataSource: DoorbellEventDetailRemoteDataSource,
    @IODispatcher private val ioDispatcher: CoroutineDispatcher,
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java.simpleName)
        const val ACTIVE_STATUS = "active"
        /**
         * Holds the same text as the tag attached to every progress and failure event that
         * removeUser posts.
         */
        const val TAG_REMOVE_USER = "tag-remove-user"
        const val ZERO = 0
    }

    /**
     * loadResult branches on the concrete type of this value; RegisteredUserArgs and
     * InvitedUserArgs are each destructured in their load method into a house id, one or more ids
     * and a display name.
     */
    private val args = accessControlData

    /**
     * Holds the page state: a Processing result, built from the previous value, while a load runs,
     * then the Success or Failure returned by loadResult. getCurrentViewState reads a state out of
     * both Success and Processing, so alert handlers can still act on the last loaded state during
     * a reload.
     */
    val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()
    /**
     * Set to true by buildRegisteredUserState when the user's alarm access level is ALARM_CODE;
     * while true, that method leaves locks, doorbells and window systems unset so only alarm rows
     * are built. No method in this class sets it back to false, so later reloads of the same
     * ViewModel behave the same way.
     */
    var flag = false

    /**
     * One connection object shared by accessSaveManager during credential deletion and by the
     * lock-sync loop in removeUser; removeUser and onCleared both close it.
     */
    private val managedLockConnection = ManagedLockConnection()
    /**
     * Deletes a user's credentials on a lock during removeUser, working over the shared
     * managedLockConnection.
     */
    private val accessSaveManager = AccessSaveManager(brabeFenAPIClientWrapper, managedLockConnection)
    /**
     * Carries the whole removal flow: alert dialogs, Processing events with progress, Failure
     * events and finish events. Every write in this class uses postValue, so updates made on the
     * IO dispatcher are delivered on the main thread.
     */
    var alertStateLiveData = MutableLiveData<ViewModelResult<AlertState>>()

    @Volatile
    private var credentialRemovalError: AlertState.ErrorRemovingAllCredential? = null

    /**
     * Builds the entry code item for a lock, or returns null when entry codes can't be managed on it.
     */
    @WorkerThread
    fun createEntryCodeItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        // A null lock means the lock id was not found in lockMap. The policy check runs before the
        // capability check, so a lock without entry code support still causes a blocking call to
        // lockPolicyRepository through isEntryCodeManagementEnabled.
        if (lock == null || !isEntryCodeManagementEnabled(lock)) return null
        if (!lock.supportsEntryCodes()) return null

        // False only when the signed-in user is viewing their own page and is a guest or has no
        // access on this lock; the OFF and NONE branches keep this value, and it feeds all three
        // enable flags of the row.
        var status = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        val value: AccessControlSettingsItem.AccessControlSettingItemValues
        when (userAccessibleLock.entryCode) {
            ConfiguredValue.NONE -> {
                // Example: on a lock with isNoEntryCodeSchedule set, a user whose first schedule
                // is Recurring gets STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE, while a user
                // with no schedules is always accessible and gets STATE_NOT_REGISTERED.
                value = if (lock.isNoEntryCodeSchedule && !isAlwaysAccessible(userAccessibleLock)) {
                    // The user's schedule has to change before an entry code can be registered
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                } else {
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                }
            }
            ConfiguredValue.ON -> {
                // Only the first entry-code rule is examined. When it is in DELETING state the row
                // shows STATE_DELETING and status is forced false, so the row cannot be edited
                // while deletion is under way, whoever is viewing; otherwise status is forced
                // true.
                val deletingEntryCode = userAccessibleLock.rules.lockPinCredentialsSchedule
                    .firstOrNull { it.credentialAccessType == CredentialAccessType.ENTRY_CODE }?.state == Credential.State.DELETING
                value =
                    if (deletingEntryCode) AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING else AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ON
                status = !deletingEntryCode
            }
            ConfiguredValue.OFF -> {
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OFF
            }
            // UNKNOWN produces no entry code row at all.
            ConfiguredValue.UNKNOWN -> return null
        }

        // The same status value fills all three flag parameters, so the entry code row is either
        // fully active or fully disabled.
        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_ENTRYCODE,
            value,
            status,
            status,
            status,
            userWrapper,
            userAccessibleLock.lockId,
            true
        )
    }

    /**
     * Builds the palm credential row. A null lock or a lock without palm support gives no row, and
     * isOwnerOrGuest is computed from the target user's access level on this lock and passed
     * through to the item.
     */
    fun createPalmItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        if (lock == null || !lock.supportsPalm()) return null

        val isOwnerOrGuest = isOwnerOrGuest(userAccessibleLock.accessLevel)
        // Starts false only for a guest or no-access user viewing their own page; the DELETING
        // branch below overrides it to true.
        var accessEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        val buttonsEnabled: Boolean
        val value: AccessControlSettingsItem.AccessControlSettingItemValues

        when (userAccessibleLock.palm) {
            ConfiguredValue.NONE, ConfiguredValue.OFF -> {
                // An invitation never gets a palm row while palm is not set up. A registered user
                // needs a schedule change only when the lock lacks per-user schedules and the
                // user's first schedule is not Always.
                value = when (userWrapper) {
                    // Guest should not show in this case
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> return null
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        if (!lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                }
                buttonsEnabled = accessEnabled
            }
            ConfiguredValue.ON -> {
                // Example: an ON palm whose first PALM rule is DELETING yields
                // STATE_DELETING_CREDENTIAL_LIST with every flag true, unlike the entry code row,
                // so the credential list stays reachable during deletion; otherwise the value is
                // STATE_REGISTERED, also with buttons enabled.
                val deletingPalm = userAccessibleLock.rules.lockPinCredentialsSchedule
                    .firstOrNull { it.credentialAccessType == CredentialAccessType.PALM }?.state == Credential.State.DELETING

                if (deletingPalm) {
                    value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING_CREDENTIAL_LIST
                    accessEnabled = true
                } else {
                    value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_REGISTERED
                }
                buttonsEnabled = true
            }
            ConfiguredValue.UNKNOWN -> return null
        }

        // accessEnabled fills the clickable slot and buttonsEnabled fills the next two flag slots.
        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_PALM,
            value,
            accessEnabled,
            buttonsEnabled,
            buttonsEnabled,
            userWrapper,
            userAccessibleLock.lockId,
            true,
            isOwnerOrGuest = isOwnerOrGuest
        )
    }

    /**
     * Builds the external keypad fingerprint row from associatedPinToFinger. The variable hidden
     * starts as the result of the guest-or-none check and is passed to all three flags.
     */
    fun createPandoraFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var hidden = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)

        val value: AccessControlSettingsItem.AccessControlSettingItemValues

        when (userAccessibleLock.associatedPinToFinger) {
            // NONE and OFF share one path. Each capability test compares lock?.…() with false, so
            // a null lock passes all three and, for a registered user, ends at
            // STATE_NOT_REGISTERED because the schedule branch needs a non-null lock. Only a known
            // lock failing any of the three tests returns null.
            ConfiguredValue.NONE, ConfiguredValue.OFF -> {
                //Validate if lock supports external fingerprint credential. This means
                // 1- lock supports external fingerprint credential
                // 2- the lock is connected to a keypad
                // 3- and the keypad supports fingerprint credential.
                if (lock?.supportsExternalFingerprintCredential() == false ||
                    lock?.hasKeypad() == false ||
                    lock?.keypadSupportsFingerprintCredential() == false) {
                    return null
                }
                if (userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper) {
                    // Guest should not show in this case
                    return null
                }
                if (lock != null && !lock.supportsSchedulePerUser()) {
                    value =
                        if (
                            isAlwaysAccessible(userAccessibleLock)
                        ) {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        } else {
                            // The user's schedule has to change before the credential can be registered
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                        }
                } else {
                    value =
                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                }
            }
            ConfiguredValue.ON -> {
                // A registered external fingerprint always gets every flag enabled, whoever is
                // viewing.
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_REGISTERED
                hidden = true
            }
            else -> return null
        }

        // All three flags carry the same value, so the row is enabled or disabled as a whole.
        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_PANDORA_FINGERPRINT,
            value,
            hidden,
            hidden,
            hidden,
            userWrapper,
            userAccessibleLock.lockId,
            true
        )
    }

    /**
     * Blocks the calling thread until the IO dispatcher returns the alarm hub's areas. A failed
     * fetch yields an empty list, which createAlarmSecurityAreasItem treats the same as a hub with
     * no areas.
     */
    @WorkerThread
    fun getSecurityAreas(alarmHubId: String): List<SecurityArea> = runBlocking(ioDispatcher) {
        val result = alarmRepository.getAlarmHubSecurityAreas(alarmHubId)
        when (result) {
            is AuResult.Failure -> {
                emptyList()
            }
            is AuResult.Success -> {
                result.value
            }
        }
    }

    /**
     * Builds the fixed all-devices row for a window system: always STATE_ALL_DEVICES, neither
     * clickable nor shown but enabled, and marked as not paired with a lock.
     * appendWindowSystemItems adds it only for OWNER and GUEST targets.
     */
    @WorkerThread
    fun createWaAccessItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem
    ): AccessControlBaseItem {

        val value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALL_DEVICES

        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_WA_ACCESS_DEVICE,
            value,
            false,
            false,
            true,
            userWrapper,
            userAccessibleWASystem.systemID,
            false
        )
    }

    /**
     * Collects, in house order, the names of the house's locks with zwaveEnabled set and joins
     * them with getStringFromNameList; the result is the lock list shown in the Z-Wave removal
     * alerts.
     */
    fun getZwaveLockNames(house: House): String {
        val lockList = arrayListOf<String>()
        val houseLocks = house.houseLocks()
        for (index in houseLocks.indices) {
            if (houseLocks[index].zwaveEnabled) {
                lockList.add(houseLocks[index].name)
            }
        }
        return getStringFromNameList(lockList)
    }

    /**
     * Posts the remove user alert for the current view state.
     */
    fun showRemoveUserAlert() {
        // Nothing is posted until a view state has been loaded.
        val currentViewState = getCurrentViewState() ?: return
        // Viewing your own page asks whether to remove yourself; any other user, registered or
        // invited, gets the guest removal alert carrying the current user, the wrapped user and
        // the house. Both alerts start with a null user action, the unanswered state, and the
        // answer comes back through processUserInput.
        val alertState =
            if (currentViewState.isViewingSelf) {
                AlertState.RemoveYourSelfAlert(null)
            } else {
                AlertState.RemoveGuestAlert(
                    AccessControlData(
                        currentUser = currentViewState.currentUser,
                        userWrapper = currentViewState.wrappedUser,
                        house = currentViewState.house
                    ),
                    null
                )
            }
        alertStateLiveData.postValue(ViewModelResult.Success.Factory.forEvent(alertState))
    }

    /**
     * Checks whether an access level allows only a single credential.
     */
    fun isSingleCredentialAccessLevel(accessLevel: AccessLevel): Boolean {
        // Only KEYPAD_ONLY, RFID_ONLY, FINGERPRINT_ONLY and FACE_ONLY count; every other level,
        // including PALM_ONLY and INSIDE_DOOR_PIN_ONLY, returns false.
        return when (accessLevel) {
            AccessLevel.KEYPAD_ONLY,
            AccessLevel.RFID_ONLY,
            AccessLevel.FINGERPRINT_ONLY,
            AccessLevel.FACE_ONLY -> true
            else -> false
        }
    }

    /**
     * Determines if all locks here are single credential access levels; false for a missing or empty list.
     */
    fun areAllLocksSingleCredential(userAccessibleLocks: List<UserAccessibleLock>?): Boolean {
        // Example: locks at KEYPAD_ONLY and FACE_ONLY give true; adding one GUEST lock to that
        // list gives false.
        if (userAccessibleLocks.isNullOrEmpty()) return false
        return userAccessibleLocks.all { isSingleCredentialAccessLevel(it.accessLevel) }
    }

    val viewResultLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()

    // Returns true if the user has no doorbells and no full access to any of their devices
    fun hasNoFullAccess(managedDevices: ManagedUserDevices): Boolean {
        // Any doorbell at all, whatever its access level, means the user is not treated as lacking
        // full access.
        if (managedDevices.doorbells.isNotEmpty()) {
            return false
        }

        if (
            managedDevices.doorbells.any {
                it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST
            }
        ) {
            return false
        }

        // A lock at any of these levels counts as access; only locks at NONE, ALARM_CODE, UNKNOWN
        // or MANAGER fall through this check.
        if (
            managedDevices.locks.any {
                (it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST) ||
                it.accessLevel == AccessLevel.KEYPAD_ONLY ||
                it.accessLevel == AccessLevel.RFID_ONLY ||
                it.accessLevel == AccessLevel.FINGERPRINT_ONLY ||
                it.accessLevel == AccessLevel.INSIDE_DOOR_PIN_ONLY ||
                it.accessLevel == AccessLevel.FACE_ONLY ||
                it.accessLevel == AccessLevel.PALM_ONLY
            }
         ) {
             return false
         }

        if (
            managedDevices.waSystems.any {
                it.accessLevel == AccessLevel.OWNER || it.accessLevel == AccessLevel.GUEST
            }
        ) {
            return false
        }

        // The alarm is a single object, not a list; OWNER, GUEST or ALARM_CODE on it counts as
        // access.
        if (
            managedDevices.alarm.run {
                (accessLevel == AccessLevel.OWNER || accessLevel == AccessLevel.GUEST) ||
                        accessLevel == AccessLevel.ALARM_CODE
            }
        ){
            return false
        }

        // Example: one lock at NONE, no doorbells or window systems and an alarm at NONE gives
        // true, which both load paths store as shouldExit in the view state.
        return true
    }

    /**
     * Passes the currently published state so each path starts its device maps from the previous
     * load's maps: entries from the new device list overwrite ones with the same id, and entries
     * not in the new list are kept.
     */
    suspend fun loadResult(): ViewModelResult<AccessControlViewState> {

        return when (args) {
            is AccessControlViewModelArgs.RegisteredUserArgs -> {
                buildRegisteredUserState(args, getCurrentViewState())
            }

            is AccessControlViewModelArgs.InvitedUserArgs -> {
                loadInvitedUserState(args, getCurrentViewState())
            }
        }
    }

    /**
     * Builds the page for a pending invitation, which may span several invitation ids. The server
     * call comes first, then the local current user and house lookups, which fail with code 129
     * and 131 respectively. Rows are appended as user details, locks, standalone doorbells, window
     * systems, then the alarm section.
     */
    suspend fun loadInvitedUserState(
        nonRegisteredUserArgs: AccessControlViewModelArgs.InvitedUserArgs,
        currentViewState: AccessControlViewState?,
    ): ViewModelResult<AccessControlViewState> {

        // Destructuring follows the component order of InvitedUserArgs: house id, invitation ids,
        // display name.
        val (houseID: String, invitationIDs: List<String>, userName: String) = nonRegisteredUserArgs

        val userWrapper = AccessControlViewState.UserWrapper.InvitedUserWrapper(
            InvitedUser(
                invitationIDs,
                userName
            )
        )

         val items: ArrayList<AccessControlBaseItem> = ArrayList()

        val result = accessControlRepository.getInvitedUserAccessibleDevices(
            houseID, invitationIDs
        )
        return when (result) {
            is AuResult.Success -> {
                val usersAccessibleDevices: ManagedUserDevices = result.value

                // Stored as shouldExit in the returned state.
                val hasNoFullAccess = hasNoFullAccess(usersAccessibleDevices)

                // Check for LockCredOnlyUser
                val isLockCredUser = isLockCredentialOnlyUser(usersAccessibleDevices)

                val exitAccessControl = hasNoFullAccess

                val usersAccessibleLocksList = usersAccessibleDevices.locks
                val usersAccessibleDoorbellsList = usersAccessibleDevices.doorbells
                val usersAccessibleWindowSystemsList = usersAccessibleDevices.waSystems
                val usersAccessibleAlarm = usersAccessibleDevices.alarm

                val user: User = User.currentUser() ?: run {
                    logger.error("Cannot find the current user")
                    return ViewModelResult.Failure.Factory.forInitialization(
                        "Could not find the current user in the local store",
                        129,
                    )
                }

                val house: House = houseRepository.houseFromDB(houseID) ?: run {
                    logger.error("Cannot find house")
                    return ViewModelResult.Failure.Factory.forInitialization(
                        "Could not find the expected house in the local store",
                        131,
                    )
                }

                // Whether the signed-in user owns the house; on this path it fills the canRemove
                // slot of the view state.
                val isHouseOwnedByDestination: Boolean = house.hasOwner(user)

                val houseDoorbells: ArrayList<Doorbell> = house.houseDoorbells()
                // Locks, window systems and alarm hubs come from the owned-device lists here,
                // while doorbells come from all house doorbells.
                val houseLocks: List<Lock> = house.ownedLocks()
                val houseWindowSystems: List<WindowActuatorSystem> = house.ownedWaSystems()
                val houseAlarmHubs: List<AlarmHub> = house.ownedAlarmHubs()


                // The result destructures into three parts: an unused first part, the flat device
                // list that fills the id maps, and a multimap from lock id to the doorbells paired
                // with that lock.
                val reapplyAccessDoorbellPermissions =
                    BrabeFenUtils.createPermissionsManagementLists(
                        houseLocks,
                        houseDoorbells,
                        houseWindowSystems,
                        houseAlarmHubs,
                        true
                    )

                val (_, reapplyAccessDevicesList: List<AAEDevice>, reapplyAccessDoorbellLocksLinkMap: ArrayListMultimap<String, Doorbell>) =
                    reapplyAccessDoorbellPermissions

                // Passes viewUserDetails = false for an invitation; the registered path does not
                // pass that argument.
                items.add(
                    UserDetailItem(
                        type = AccessControlModelType.TYPE_USER_DETAILS,
                        viewUserDetails = false,
                        userWrapper = userWrapper
                    )
                )

                // Copies of the previous maps, so the writes below never change the maps inside
                // the published state.
                val lockMap = (currentViewState?.lockMap?.toMutableMap() ?: mutableMapOf())
                val doorbellMap = (currentViewState?.doorbellMap?.toMutableMap() ?: mutableMapOf())
                val windowActuatorMap = (currentViewState?.windowActuatorMap?.toMutableMap() ?: mutableMapOf())
                val alarmHubsMap = (currentViewState?.alarmHubsMap?.toMutableMap() ?: mutableMapOf())


                // Any device type other than the four handled here aborts the load with
                // IllegalStateException; doorbells without an id are left out of doorbellMap.
                reapplyAccessDevicesList.forEach { device ->
                    when (device) {
                        is Lock -> lockMap[device.id] = device
                        is Doorbell -> device.id?.let { doorbellMap[it] = device }
                        is WindowActuatorSystem -> windowActuatorMap[device.id] = device
                        is AlarmHub -> alarmHubsMap[device.id] = device
                        else -> throw IllegalStateException("Unhandled logical operation")
                    }
                }

                //Map of all the doorbells the user has in his house
                val usersAccessibleDoorbellsMap: HashMap<String, UserAccessibleDoorbell> = HashMap<String, UserAccessibleDoorbell>()
                // putIfAbsent keeps the first entry when the server returns the same doorbell id
                // more than once.
                usersAccessibleDoorbellsList?.forEach { doorbell ->
                    usersAccessibleDoorbellsMap.putIfAbsent(doorbell.doorbellId, doorbell)
                }

                // ArrayListMultimap.get returns an empty list for an unknown key, not null, so the
                // !! does not throw and a lock without paired doorbells simply gets no doorbell
                // rows.
                usersAccessibleLocksList?.forEach { lock ->
                    //List of the doorbells that the specific lock is linked to
                    val doorbellsLinkedToLock: List<Doorbell> = reapplyAccessDoorbellLocksLinkMap[lock.lockId]!!
                    //List of the doorbells that are linked to this lock
                    val userAccessibleDoorbells = ArrayList<UserAccessibleDoorbell>()
                    // Only paired doorbells that the invitation also has an entry for are
                    // collected; the full paired list is still passed on as pairedDoorbells.
                    doorbellsLinkedToLock.forEach { doorbell ->
                        // Find the userAccessibleDoorbell of the specific doorbell
                        usersAccessibleDoorbellsMap[doorbell.id]?.let {
                            userAccessibleDoorbells.add(
                                it
                            )
                        }
                    }
                    // isUserSubscribed is always false for invitations, so an OWNER lock row is
                    // active but, because the wrapper is not registered, not clickable.
                    addLockItems(
                        itemList = items,
                        lockMap = lockMap,
                        userAccessibleLock = lock,
                        userAccessibleDoorbells = userAccessibleDoorbells,
                        pairedDoorbells = doorbellsLinkedToLock,
                        currentUser = user,
                        userWrapper = userWrapper,
                        isUserSubscribed = false,
                    )
                }

                // A doorbell gets its own section only when its id is in doorbellMap;
                // appendDoorbellItems then adds a title and one camera row and throws for any
                // level other than OWNER and NONE.
                usersAccessibleDoorbellsList?.forEach { doorbell ->
                    if (doorbellMap.containsKey(doorbell.doorbellId)){
                        appendDoorbellItems(
                            items,
                            doorbell,
                            doorbell.doorbellName,
                            userWrapper,
                        )
                    }
                }

                usersAccessibleWindowSystemsList?.forEach { windowSystem ->
                    addWindowSystemItems(
                        windowSystem,
                        items,
                        windowActuatorMap,
                        user,
                        userWrapper,
                    )
                }

                // The alarm section needs a non-empty alarm id from the server; an id made only of
                // whitespace then falls back to the first hub in alarmHubsMap.
                if (!usersAccessibleAlarm?.alarmId.isNullOrEmpty()) {
                    usersAccessibleAlarm?.let {
                        val alarmID = it.alarmId.ifBlank {
                            alarmHubsMap.values.firstOrNull()?.alarmId ?: ""
                        }

                        // Credentials come from the local database; when none are stored, the
                        // whole alarm section, including its title, is skipped.
                        val response = alarmRepository.getAlarmUserCredentialsFromDb(
                            alarmId = alarmID,
                            userId = User.currentUser().userID
                        )
                        response?.let { creds ->
                            addAlarmItems(
                                items,
                                alarmHubsMap,
                                it,
                                user,
                                userWrapper,
                                creds,
                                houseID
                            )
                        }
                    }
                }

                // Positional arguments: isHouseOwnedByDestination fills canRemove,
                // exitAccessControl fills shouldExit, and houseLocks is the owned-lock list.
                return ViewModelResult.Success.Factory.forInitialization(
                    AccessControlViewState(
                        user,
                        userWrapper,
                        house,
                        isHouseOwnedByDestination,
                        houseDoorbells,
                        houseLocks,
                        houseAlarmHubs,
                        reapplyAccessDevicesList,
                        lockMap,
                        usersAccessibleLocksList,
                        doorbellMap,
                        windowActuatorMap,
                        alarmHubsMap,
                        items,
                        exitAccessControl,
                        isLockCredUser,
                    )
                )
            }
            is AuResult.Failure -> return ViewModelResult.Failure.Factory.forInitialization(
                "Failed to retrieve managed users",
                result.error
            )
        }
    }

    /**
     * Builds the page for a registered user. The server's device list comes first, then local user
     * and house lookups with at most one house sync, then subscription checks for owner locks, and
     * finally rows in the order user details, locks, standalone doorbells, window systems and
     * alarm. Failures return the server error or codes 129 (no current user), 130 (no profile
     * user) and 131 (no house).
     */
    suspend fun buildRegisteredUserState(
        registeredUserArgs: AccessControlViewModelArgs.RegisteredUserArgs,
        currentViewState: AccessControlViewState?
    ): ViewModelResult<AccessControlViewState> {
        // Components of RegisteredUserArgs in order: house id, managed user id, display name; the
        // name is used only when an alarm-code user has to be built locally.
        val (houseId, userId, username) = registeredUserArgs

        val currentUser = User.currentUser()
        if (currentUser == null) {
            logger.error("Cannot find the current user")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the current user in the local store",
                129
            )
        }
        // True when the signed-in user is looking at their own page; it controls the NONE-level
        // filtering below and feeds isUserLocked.
        val userIsCurrentUser = currentUser.userID == userId

        val itemList = arrayListOf<AccessControlBaseItem>()

        var doorbells: List<UserAccessibleDoorbell>? = null
        var locks: List<UserAccessibleLock>? = null
        // Lock ids the managed user owns and pays an active subscription for; createLockItem makes
        // those owner rows inactive and not clickable.
        var hasOwnerLocks : MutableList<String> = mutableListOf()
        var waSystems: List<UserAccessibleWASystem>? = null
        var userAccessibleAlarm: UserAccessibleAlarm? = null

        // These defaults only matter if the server call succeeds; a failure returns before they
        // are read.
        var hasNoFullAccess = true
        var isCredentialOnly = false
        when (val serverAccessResponse = accessControlRepository.getUserAccessibleDevices(
            houseId,
            userId
        )) {
            is AuResult.Success -> {
                val userDevices = serverAccessResponse.value
                // Example: an alarm-code-only user sets flag, so locks, doorbells and waSystems
                // stay null and the lock, doorbell and window system loops below do nothing.
                if (userDevices.alarm.accessLevel == AccessLevel.ALARM_CODE) {
                    flag = true
                }
                hasNoFullAccess = hasNoFullAccess(userDevices)
                isCredentialOnly = isLockCredentialOnlyUser(userDevices)
                if (!flag) {
                    // if the current user is the one being shown, remove no access locks and windows
                    locks =
                        if (userIsCurrentUser) userDevices.locks.filterNot { it.accessLevel == AccessLevel.NONE } else userDevices.locks
                    doorbells = userDevices.doorbells
                    waSystems =
                        if (userIsCurrentUser) userDevices.waSystems.filterNot { it.accessLevel == AccessLevel.NONE } else userDevices.waSystems
                }
                // The alarm is kept even when flag is set, which is what lets an alarm-code user's
                // page show alarm rows.
                userAccessibleAlarm = userDevices.alarm

            }
            is AuResult.Failure -> {
                return ViewModelResult.Failure.forInitialization(
                    "Could not get Managed User Locks",
                    serverAccessResponse.error
                )
            }
        }

        var user = User.getFromDB(userId)
        var house = houseRepository.houseFromDB(houseId)
        //pull from server if persisted data in database is not available
        // Do not do a house sync when it's an alarm code user
        if (house == null || user == null) {
            // An alarm-code user gets a locally built User instead of a sync; the house is not
            // re-read in that branch, so a missing house still fails with code 131 below.
            if (userAccessibleAlarm?.accessLevel != AccessLevel.ALARM_CODE) {
                logger.warn("Could not find user, syncing with the server")
                // The sync's own result is not used; the user and house are read again from the
                // database afterwards.
                DatabaseSyncProxy.performHouseSync(houseId).await()
                user = User.getFromDB(userId)
                house = houseRepository.houseFromDB(houseId)
            } else {
                user = getAlarmCodeUser(userId, username)
            }
        }

        if (user == null) {
            logger.error("Cannot find user")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the profile user in the local store",
                130
            )
        }

        if (house == null) {
            logger.error("Cannot find house")
            return ViewModelResult.Failure.forInitialization(
                "Could not find the house in the local store",
                131
            )
        }

        // Runs only behind the lock-subscription feature flag and only for OWNER locks whose
        // stored Lock reports subscription support; each such lock costs one server call, made one
        // after another.
        if (AppFeaturesModel.isEnableLockSubscription()) {
            val userOwnLocks = locks?.filter { (it.accessLevel == AccessLevel.OWNER) }
            userOwnLocks?.forEach {
                val lock = lockRepository.lockFromDB(it.lockId)
                lock?.let { lockTemp ->
                    if (lockTemp.isSupportLockSubscription()) {
                        val subscriptionResult = subscriptionRepository.getSubscriptionStatus(
                            houseId,
                            it.lockId,
                            "active"
                        )
                        // Both a Failure result and a thrown exception are only logged, so a
                        // subscription lookup problem leaves the lock out of hasOwnerLocks instead
                        // of failing the load.
                        try {
                            when (subscriptionResult) {
                                is AuResult.Success -> {
                                    // A lock counts as subscribed when any returned subscription's
                                    // orderPayer equals the managed user's id.
                                    val order = subscriptionResult.value.subscriptions.find { order ->
                                        order.orderPayer == userId
                                    }
                                    if (order != null) {
                                        hasOwnerLocks.add(it.lockId)
                                    }
                                }
                                is AuResult.Failure -> {
                                    val exception = ViewModelException(
                                        OperationType.EVENT,
                                        subscriptionResult.error,
                                        DefaultSupplementalErrorCodeMapper.invoke(subscriptionResult.error),
                                        null
                                    )
                                    logger.error("getSubscriptionStatus error $exception")
                                }
                            }
                        } catch (e: Exception) {
                            val exception = ViewModelException(
                                OperationType.EVENT,
                                e,
                                DefaultSupplementalErrorCodeMapper.invoke(e),
                                null
                            )
                            logger.error("getSubscriptionStatus error $exception")
                        }
                    }
                }
            }
        }

        //Is user locked?
        val registeredUserWrapper = AccessControlViewState.UserWrapper.RegisteredUserWrapper(user)
        // Example: no subscribed owner locks and a house with 2 owned locks in which the user is
        // sole owner of none gives true; a house with no owned locks, window systems, alarm hubs
        // or accessible cameras gives true only when viewing yourself; any subscribed owner lock
        // gives false. The value fills canRemove.
        val isUserLocked =
            hasOwnerLocks.isEmpty() && (
                    ((house.ownedLocks().size + house.ownedWaSystems().size + house.ownedAlarmHubs().size + house.accessibleCameras().size > 0) && !house.isSoleOwnerForAnyDevice(
                        userId
                    )) ||
                            (house.ownedLocks().size + house.ownedWaSystems().size + house.ownedAlarmHubs().size + house.accessibleCameras().size == 0 && userIsCurrentUser)
                    )

        doorbellRepository.updateDoorbellsOfHouse(house)

        val allDoorbells: List<Doorbell>
        // Credential-only users get no doorbells in the device lists, so this load adds no
        // doorbell entries to doorbellMap and no lock-to-doorbell links.
        if (user.isCredentialOnlyForHouse(house))
            allDoorbells = emptyList()
        else
            allDoorbells = house.houseDoorbells()
        val allLocks = house.houseLocks()
        val allWSystems = house.houseWaSystems()
        val allAlarms = house.houseAlarms()

        // Unlike the invited path, every house lock, window system and alarm is passed here, not
        // only owned ones.
        val (_, allAAEDevices, doorbellLockMapping) =
            BrabeFenUtils.createPermissionsManagementLists(
                allLocks,
                allDoorbells,
                allWSystems,
                allAlarms,
                true
            )

        itemList.add(
            UserDetailItem(
                type = AccessControlModelType.TYPE_USER_DETAILS,
                userWrapper = registeredUserWrapper
            )
        )


        // Copies of the previous state's maps, updated below with this load's devices, so the
        // published maps are not changed in place.
        val lockMap = currentViewState?.lockMap?.toMutableMap() ?: mutableMapOf()
        val doorbellMap = currentViewState?.doorbellMap?.toMutableMap() ?: mutableMapOf()
        val allWindowActuatorMap: MutableMap<String, WindowActuatorSystem> =
            currentViewState?.windowActuatorMap?.toMutableMap() ?: mutableMapOf()
        val allAlarmHubsMap: MutableMap<String, AlarmHub> =
            currentViewState?.alarmHubsMap?.toMutableMap() ?: mutableMapOf()

        for (device in allAAEDevices) {
            when (device) {
                is Lock -> lockMap[device.id] = device
                is Doorbell -> device.id?.let { doorbellMap[it] = device }
                is WindowActuatorSystem -> allWindowActuatorMap[device.id] = device
                is AlarmHub -> allAlarmHubsMap[device.id] = device
                else -> throw IllegalStateException("Unhandled logical operation")
            }
        }


        // putIfAbsent keeps the first doorbell entry per id if the server repeats one.
        val doorbellsIdMap: HashMap<String, UserAccessibleDoorbell> = HashMap()

        doorbells?.forEach { key -> doorbellsIdMap.putIfAbsent(key.doorbellId, key) }

        // For each accessible lock, collect the user's entries for the doorbells paired with it;
        // the full paired list still goes to addLockItems, which only draws doorbells found in
        // both lists.
        locks?.forEach { key ->

            val allDoorbellsIDs = doorbellLockMapping.get(key.lockId)
            val userDoorbells: MutableList<UserAccessibleDoorbell> = arrayListOf()
            allDoorbellsIDs.forEach { key2 ->
                val doorbell = doorbellsIdMap[key2.id]
                if (doorbell != null)
                    userDoorbells.add(doorbell)
            }
            // The subscription flag is per lock, so only locks in hasOwnerLocks get inactive owner
            // rows.
            addLockItems(
                itemList,
                lockMap,
                key,
                userDoorbells,
                allDoorbellsIDs,
                currentUser,
                registeredUserWrapper,
                hasOwnerLocks.contains(key.lockId))
        }

        // Same rule as the invited path: a standalone doorbell section only for ids present in
        // doorbellMap.
        doorbells?.forEach {
            if (doorbellMap.containsKey(it.doorbellId))
                appendDoorbellItems(itemList, it, it.doorbellName, registeredUserWrapper)
        }

        waSystems?.forEach {
            addWindowSystemItems(it, itemList, allWindowActuatorMap, currentUser, registeredUserWrapper)

        }
        // The house is read from the database again here only to check hasAlarms.
        var userAlarms = houseRepository.houseFromDB(houseId)
        if(userAlarms?.hasAlarms() == true) {
            // Credentials are looked up for the managed user, and addAlarmItems runs even when
            // none are stored, unlike the invited path.
            if (userAccessibleAlarm != null) {
                // A blank alarm id falls back to the first known alarm hub
                val alarmId = if(userAccessibleAlarm.alarmId.isBlank()) allAlarmHubsMap.values.stream().findFirst().get().alarmId else userAccessibleAlarm.alarmId
                addAlarmItems(
                    itemList,
                    allAlarmHubsMap,
                    userAccessibleAlarm,
                    currentUser,
                    registeredUserWrapper,
                    alarmRepository.getAlarmUserCredentialsFromDb(alarmId, user.userID),
                    houseId
                )
            }
        }

        // isUserLocked fills canRemove and hasNoFullAccess fills shouldExit; locks is the filtered
        // server list, which stays null when flag is set.
        return ViewModelResult.Success.forInitialization(
            AccessControlViewState(
                currentUser,
                registeredUserWrapper,
                house,
                isUserLocked,
                allDoorbells,
                allLocks,
                allAlarms,
                allAAEDevices,
                lockMap,
                locks,
                doorbellMap,
                allWindowActuatorMap,
                allAlarmHubsMap,
                itemList,
                hasNoFullAccess,
                isCredentialOnly
            )
        )
    }

    /**
     * Result of resolveExternalFingerprintAlertType: OWNER and GUEST choose which external
     * fingerprint warning is shown before removal, and OTHERS means no warning.
     */
    enum class ExternalFingerprintAlertType {
        OWNER,
        GUEST,
        OTHERS
    }

    /**
     * Posts DismissAlert as a one-shot event; processUserInput also sends every unmatched state
     * here.
     */
    fun dismissAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.DismissAlert))
    }

    /**
     * Chooses the message shown after a removal completes, in priority order: both Z-Wave and
     * HomeKit, Z-Wave only, HomeKit only, otherwise a finish event. Whether Z-Wave or HomeKit
     * locks exist is read from the current view state, while the listed lock names come from the
     * house argument. Example: removing yourself with neither kind of lock posts
     * FinishRemovingUserSelf.
     */
    fun showRemoveUserAlert(house: House, deleteUserId: String) {
        when {
            hasZwaveLock() && isHomekitEnabledForOwner() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasZwaveAndHomeKitAlert(
                            getZwaveLockNames(house)
                            ,
                            getHomekitLockNames(house),
                            null
                        )
                    )
                )
            }

            hasZwaveLock() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasZwaveAlert(
                            getZwaveLockNames(house),
                            null
                        )
                    )
                )
            }

            isHomekitEnabledForOwner() -> {
                alertStateLiveData.postValue(
                    ViewModelResult.Success.forEvent(
                        AlertState.UserHasHomeKitAlert(
                            getHomekitLockNames(house),
                            null
                        )
                    )
                )
            }

            else -> {
                if (deleteUserId == User.currentUser().userID) {
                    alertStateLiveData.postValue(
                        ViewModelResult.Success.forEvent(AlertState.FinishRemovingUserSelf)
                    )
                } else {
                    alertStateLiveData.postValue(
                        ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser)
                    )
                }
            }
        }
    }

    /**
     * Same alert type as the owner version, using the guest title and message resources.
     */
    fun showExternalFingerprintGuestAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.UserHasExternalFingerprintAlert(R.string.co_manage_house_guest_remove_alert_title, R.string.co_manage_house_guest_remove_alert_message)))
    }

    /**
     * Shown when resolveExternalFingerprintAlertType reports OWNER, from either checkRemovalAlerts
     * or processUserInput.
     */
    fun showExternalFingerprintOwnerAlert() {
        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.UserHasExternalFingerprintAlert(R.string.co_manage_house_owner_remove_alert_title, R.string.co_manage_house_owner_remove_alert_message)))
    }

    /**
     * Runs in viewModelScope because hasActiveDoorbellSubscription suspends on a remote call.
     * Priority: an active video subscription first, then the external fingerprint owner warning,
     * then the guest warning, then the plain remove alert; resolveExternalFingerprintAlertType may
     * run twice, reading the same state each time.
     */
    fun checkRemovalAlerts() {
        viewModelScope.launch {
            if (hasActiveDoorbellSubscription()) {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.VideoSubscriptionAlert(null)))
            } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                showExternalFingerprintOwnerAlert()
            } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                showExternalFingerprintGuestAlert()
            } else {
                showRemoveUserAlert()
            }
        }
    }

    /**
     * Reached from processUserInput for UserHasHomeKitAlert.
     */
    fun onHomeKitAlertAction(viewState: AlertState.UserHasHomeKitAlert) {
        // Every action on this alert finishes the removal
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.POSITIVE,
            AlertState.UserActionOnAlert.NEGATIVE,
            null -> {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
            }
        }
    }

    /**
     * Only POSITIVE starts removal; NEGATIVE and a null action both dismiss. With no loaded view
     * state a POSITIVE answer does nothing.
     */
    fun onUserActionOnAlert(viewStateAction: AlertState.UserActionOnAlert?) {
        when (viewStateAction) {
            AlertState.UserActionOnAlert.POSITIVE -> {
                val viewState = getCurrentViewState()
                if (viewState != null) {
                    when (val wrappedUser = viewState.wrappedUser) {

                        is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                            // toSet drops duplicate invitation ids; each remaining id starts its
                            // own removeUser coroutine, so several removals can run at the same
                            // time for one invitation.
                            wrappedUser.invitedUser.invitationIDs.toSet().forEach { invitationID ->
                                removeUser(invitationID)
                            }
                        }

                        is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                            removeUser(wrappedUser.user.userID)
                        }
                    }
                }
            }

            AlertState.UserActionOnAlert.NEGATIVE,
            null -> {
                dismissAlert()
            }
        }
    }

    /**
     * POSITIVE moves on to the normal remove alert rather than removing directly; NEGATIVE or null
     * dismisses.
     */
    fun onVideoSubscriptionAlertAction(viewState: AlertState.VideoSubscriptionAlert) {
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.POSITIVE -> {
                showRemoveUserAlert()
            }

            AlertState.UserActionOnAlert.NEGATIVE, null -> dismissAlert()
        }
    }

    /**
     * Reached from processUserInput after a Z-Wave-only alert.
     */
    fun onZwaveAlertAction(viewState: AlertState.UserHasZwaveAlert) {
        // Every action on this alert moves on to the HomeKit alert or finishes the removal
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.POSITIVE,
            AlertState.UserActionOnAlert.NEGATIVE,
            null -> {
                if (isHomekitEnabledForOwner()) {
                    // With no loaded view state there are no lock names to list, so the flow
                    // finishes instead of showing the HomeKit alert.
                    val viewStateCurrent = getCurrentViewState()
                    if (viewStateCurrent != null) {
                        alertStateLiveData.postValue(
                            ViewModelResult.Success.forEvent(
                                AlertState.UserHasHomeKitAlert(
                                    getHomekitLockNames(viewStateCurrent.house),
                                    null
                                )
                            )
                        )
                    } else {
                        alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
                    }
                } else {
                    alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
                }
            }
        }
    }

    /**
     * Both warnings were shown together, so any answer finishes the removal.
     */
    fun onZwaveAndHomeKitAlertAction(viewState: AlertState.UserHasZwaveAndHomeKitAlert) {
        when (viewState.userActionOnAlert) {
            AlertState.UserActionOnAlert.POSITIVE,
            AlertState.UserActionOnAlert.NEGATIVE,
            null -> {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(AlertState.FinishRemovingUser))
            }
        }
    }

    /**
     * Interprets the server's removal response. With no transaction ids there is nothing to wait
     * for. With ids and a notification channel it suspends in
     * CredentialSyncDataChannel.checkUserRemovalResult, passing the channel identifier and the id
     * count, so 3 ids mean the check is asked about 3 transactions. A Failure stores an
     * ErrorRemovingAllCredential built from asyncErrors.pinsNotDeleted, whose title and message
     * may each be null.
     */
    private suspend fun handleRemoveUserResult(removeUserResult: RemoveUserResponse) {
        val transactionIDs = removeUserResult.transactionIDs
        if (transactionIDs.isNullOrEmpty()) {
            logger.debug("Removed user from server successfully")
        } else {
            val channel = removeUserResult.notificationChannel
            if (channel != null) {
                val userRemoveResult = CredentialSyncDataChannel.checkUserRemovalResult(dataStream, SyncRequestResult(channel.identifier, removeUserResult.transactionIDs?.size))
                when (userRemoveResult) {
                    is AuResult.Failure -> {
                        val pinsErrorTitle = removeUserResult.asyncErrors?.pinsNotDeleted?.title
                        val pinsErrorMessage = removeUserResult.asyncErrors?.pinsNotDeleted?.message

                        val errorState = AlertState.ErrorRemovingAllCredential(pinsErrorTitle, pinsErrorMessage)
                        // Shown once the removal has finished, in place of the standard alert.
                        credentialRemovalError = errorState
                        logger.debug("Removed user from server successfully")
                    }

                    is AuResult.Success -> {
                        logger.debug("Removed user from server successfully")
                    }
                }
            } else {
                logger.debug("Removed user from server successfully")
            }
        }
    }

    // Removes a user: refreshes the house data, deletes the user's credentials on each owned lock,
    // removes the user from the house and re-syncs the locks.
    fun removeUser(userId: String) {
        // This work runs on the injected ioDispatcher, which is why every state change uses
        // postValue rather than setValue.
        viewModelScope.launch(ioDispatcher) {
            // Cleared first so an error stored by an earlier run cannot replace this run's finish
            // alert.
            credentialRemovalError = null
            // Captured once; every step below keeps using this state, including its locks and
            // house, even after the view state is reloaded.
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
            // A full house sync with the application context; a null result aborts with code 131
            // before any credential is deleted.
            val syncedHouse = DatabaseSyncProxy.performHouseSync(getApplication(), houseID).await()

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

            // The progress value is still 0 at this point, so the next Processing event only marks
            // the end of the fetch step.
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

            // Only locks the signed-in user owns are touched; currentUserId is the User from the
            // captured state, and hasOwner is checked against it.
            val locksUserHasAccessTo = currentViewState.locks
                    .filter { lock ->
                        lock.hasOwner(currentUserId)
                    }
            // When no local user matches the id, credential deletion is skipped, but the server
            // removal and lock syncs still run.
            val userToDelete = User.getFromDB(userId)

            try {
                // Background sync stays off from here until the outer finally, apart from short
                // windows between locks where each per-lock finally turns it on again.
                BackgroundSyncTask.setEnabled(false)
                if (userToDelete != null) {
                    // Computed once per removal and passed to the deletion for every lock.
                    val isCredentialOnly = userToDelete.isCredentialOnlyForHouse(currentViewState.house)

                    // Remove all user credentials
                    locksUserHasAccessTo.forEach {lock ->
                        accessSaveManager.deleteCredentialsForUser(lock, userToDelete, isCredentialOnly)
                        // shutdownNow runs after each lock's deletion, before the next lock is
                        // handled.
                        managedLockConnection.shutdownNow()
                    }
                }

                // Credential-only users are not removed from the house on the server, so
                // handleRemoveUserResult does not run and credentialRemovalError stays null for
                // them.
                if (currentViewState.isLockCredentialOnlyUser) {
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
                            // Returning here skips lock syncing, the final house sync and the
                            // finish alerts; the outer finally still re-enables background sync.
                            alertStateLiveData.postValue(ViewModelResult.Failure(exception))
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
                // Example: after the 0.1 step, 3 locks get 0.3 each, ending at 1.0. With no locks
                // the float division gives Infinity, but the loop below never runs, so it is never
                // added.
                val increment = (1.0f - eventProgressState) / divider

                locksUserHasAccessTo.forEach { lockToSync ->
                    //Force a lock sync
                    logger.debug("Sync: ${lockToSync.getID()}");
                    // A Failure from open or a false sync result is only logged and the loop moves
                    // on to the next lock; the finally advances progress either way.
                    try {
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
                // Runs on every exit from the try, including the early return after a server
                // failure.
                BackgroundSyncTask.setEnabled(true)
            }
            // Closed again after the loop; each per-lock finally has already closed it after its
            // lock.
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
            val credentialError = credentialRemovalError
            // A stored error replaces the Z-Wave, HomeKit and finish alerts; continueRemovingUser
            // then ends the flow with FinishRemovingUserSelf.
            if (credentialError == null) {
                showRemoveUserAlert(currentViewState.house, userId)
            } else {
                alertStateLiveData.postValue(ViewModelResult.Success.forEvent(credentialError))
            }
        }
    }

    /**
     * Example: a fetched policy whose entryCodeManagementEnabled is null counts as enabled; only
     * an explicit false in a successful fetch disables it.
     */
    @WorkerThread
    fun isEntryCodeManagementEnabled(lock: Lock): Boolean {
        // Blocks the calling thread until the policy fetch finishes on the IO ioDispatcher, so this
        // must never run on the main thread. A failed fetch reports management as disabled.
        return runBlocking(ioDispatcher) {
            val lockPolicyResponse = lockPolicyRepository.getLockPolicy(lock.id)
            when (lockPolicyResponse) {
                is AuResult.Failure -> {
                    false
                }

                is AuResult.Success -> {
                    lockPolicyResponse.value.entryCodeManagementEnabled ?: true
                }
            }
        }
    }

    /**
     * Maps the target user's access level on a lock to the lock access row. OWNER, NONE and GUEST
     * rows are shown; every single-credential level, ALARM_CODE, UNKNOWN and MANAGER are hidden
     * and not clickable. Registered wrappers can act on NONE and GUEST rows, invitations cannot,
     * and owner rows depend on who is viewing and on the subscription flag.
     */
    fun createLockItem(
        currentUser: User,
        userWrapper: UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        isUserSubscribed: Boolean
    ): AccessControlBaseItem {
        var clickable: Boolean
        var visibility: Boolean
        var activity: Boolean
        val state: AccessControlSettingsItem.AccessControlSettingItemValues

        val isUserRegisterd: Boolean =
            userWrapper is UserWrapper.RegisteredUserWrapper

        when (userAccessibleLock.accessLevel!!) {
            AccessLevel.OWNER -> {
                state = STATE_OWNER
                activity = !isUserSubscribed

                // Clickable only for a registered user other than the current one,
                // and only while the user is not subscribed
                clickable = (userWrapper is UserWrapper.RegisteredUserWrapper
                        && !currentUser.equals(userWrapper.user)
                        && !isUserSubscribed)

                visibility = true
            }
            AccessLevel.NONE -> {
                state = STATE_NONE
                // Example: a registered user at NONE gives STATE_NONE, shown, clickable and
                // active; the same level on an invitation is shown but neither clickable nor
                // active.
                clickable = isUserRegisterd
                visibility = true
                activity = isUserRegisterd
            }

            AccessLevel.GUEST -> {
                state = STATE_GUEST
                clickable = isUserRegisterd
                visibility = true
                activity = isUserRegisterd
            }
            AccessLevel.INSIDE_DOOR_PIN_ONLY -> {
                state = STATE_INSIDE_DOOR_PIN_CODE_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            AccessLevel.KEYPAD_ONLY -> {
                state = STATE_KEYPAD_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            // ALARM_CODE is hidden and not clickable, yet still marked active for registered
            // users.
            AccessLevel.ALARM_CODE -> {
                state = STATE_ALARM_CODE_ENABLED
                clickable = false
                visibility = false
                activity = isUserRegisterd
            }
            AccessLevel.RFID_ONLY -> {
                state = STATE_CONTACTLESSKEY_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            AccessLevel.FINGERPRINT_ONLY -> {
                state = STATE_FINGERPRINT_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            AccessLevel.FACE_ONLY -> {
                state = STATE_FACE_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            AccessLevel.PALM_ONLY -> {
                state = STATE_PALM_ONLY
                clickable = false
                visibility = false
                activity = false
            }
            // UNKNOWN and MANAGER use STATE_NONE, which also makes addLockItems skip the schedule
            // row.
            AccessLevel.UNKNOWN,
            AccessLevel.MANAGER -> {
                state = STATE_NONE
                clickable = false
                visibility = false
                activity = false
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_ACCESS,
            settingItemValue = state,
            isClickable = clickable,
            shouldShow = visibility,
            managedLockIsEnabled = activity,
            wrappedUser = userWrapper,
            lockId = userAccessibleLock.lockId!!,
            isPairedWithLock = true
        )
    }

    /**
     * Used for the palm row's isOwnerOrGuest value and, together with the feature flag, for the
     * multi-fingerprint icon.
     */
    fun isOwnerOrGuest(accessLevel: AccessLevel): Boolean {
        return when (accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> true
            else -> false
        }
    }

    /**
     * Renders one schedule rule as subtitle text: the rule is adapted to the lock's own time zone,
     * passed with the empty_string resource to getRuleStringForSchedules, and the result is
     * resolved against the application. Returns null when no rule string is produced.
     */
    @VisibleForTesting
    fun accessScheduleDetail(lock: Lock, rule: Rule): String? {
        val emptyString = getApplication<Application>().getString(R.string.empty_string)
        val timeZone: DateTimeZone = DateTimeZone.forTimeZone(lock.lockTimezone)
        val ss = rule.adapt(timeZone)

        val ruleString = BrabeFenUtils.getRuleStringForSchedules(EntryCodeSchedule(ss), emptyString)
        return ruleString?.resolve(getApplication())
    }

    /**
     * Builds the alarm access row. A blank alarm id falls back to the first hub in the map. OWNER
     * is clickable only for another registered user; GUEST and every unlisted level are clickable
     * and active for registered users; ALARM_CODE is hidden but clickable and active for
     * registered users.
     */
    fun createAlarmItem(
        currentUser: User,
        userWrapper: UserWrapper,
        userAccessibleAlarm: UserAccessibleAlarm,
        alarmHub: Map<String, AlarmHub>
    ): AccessControlBaseItem {
        var state: AccessControlSettingsItem.AccessControlSettingItemValues
        var clickable: Boolean
        var visibility: Boolean
        var activity: Boolean

        var ahid = userAccessibleAlarm.alarmId
        if(ahid.isBlank()){
            ahid = alarmHub.values.stream().findFirst().get().alarmId
        }


        when (userAccessibleAlarm.accessLevel!!) {
            AccessLevel.OWNER -> {
                state = STATE_OWNER
                clickable = userWrapper is UserWrapper.RegisteredUserWrapper
                        && !currentUser.equals(userWrapper.user)
                visibility = true
                activity = true
            }
            AccessLevel.GUEST -> {
                state = STATE_GUEST
                clickable = userWrapper is UserWrapper.RegisteredUserWrapper
                visibility = true
                activity = clickable
            }
            AccessLevel.ALARM_CODE -> {
                state = STATE_ALARM_CODE
                clickable = userWrapper is UserWrapper.RegisteredUserWrapper
                visibility = false
                activity = userWrapper is UserWrapper.RegisteredUserWrapper
            }
            else -> {
                state = STATE_NONE
                clickable = userWrapper is UserWrapper.RegisteredUserWrapper
                visibility = true
                activity = clickable
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_ALARM_ACCESS,
            settingItemValue = state,
            isClickable = clickable,
            shouldShow = visibility,
            managedLockIsEnabled = activity,
            wrappedUser = userWrapper,
            lockId = ahid,
            isPairedWithLock = true
        )
    }

    /**
     * True when the viewed registered user, re-read from the database, owns any lock in the loaded
     * state that has HomeKit enabled; invitations and a missing state give false.
     */
    fun isHomekitEnabledForOwner(): Boolean {
        val state = getCurrentViewState() ?: return false
        val wrappedUser = state.wrappedUser
        return when (wrappedUser) {
            is UserWrapper.InvitedUserWrapper -> false
            is UserWrapper.RegisteredUserWrapper -> {
                val currentUser = User.getFromDB(wrappedUser.user.userID)
                state.locks.any { lock -> lock.isHomekitEnabled && lock.hasOwner(currentUser) }
            }
        }
    }

    /**
     * Row for the alarm keypad code, built only when isCurrentUserOwner is true and the target's
     * alarm level is not NONE. It is clickable and shown whenever built, and enabled only for
     * registered users.
     */
    fun createAlarmCodeItem(
        wrappedUser: UserWrapper,
        alarmCredential: UserAccessibleAlarmCredentials?,
        userAccessibleAlarm: UserAccessibleAlarm,
        isCurrentUserOwner: Boolean
    ): AccessControlBaseItem? {
        val isUserInvitedUser = wrappedUser is UserWrapper.InvitedUserWrapper
        val isEnabled = isCurrentUserOwner && !isUserInvitedUser
        // Example: a stored PinCode credential gives STATE_ALARM_CODE_ENABLED; no such credential
        // gives STATE_ALARM_CODE_NOT_REGISTERED.
        val state: AccessControlSettingsItem.AccessControlSettingItemValues = if (alarmCredential != null) {
            // present
            STATE_ALARM_CODE_ENABLED
        } else {
            STATE_ALARM_CODE_NOT_REGISTERED
        }

        return if (isCurrentUserOwner) {
            if (userAccessibleAlarm.accessLevel != AccessLevel.NONE) {
                AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_CODE,
                    settingItemValue = state,
                    isClickable = true,
                    shouldShow = true,
                    managedLockIsEnabled = isEnabled,
                    wrappedUser = wrappedUser,
                    lockId = userAccessibleAlarm.alarmId!!,
                    isPairedWithLock = true
                )
            } else null
        } else null
    }

    /**
     * Suspends on a remote subscription fetch, but only after the local checks: no state, an
     * invitation, or no doorbells in the state all return false without a call. A match needs an
     * active subscription whose userID is the viewed user and whose deviceID is one of the state's
     * doorbell ids.
     */
    suspend fun hasActiveDoorbellSubscription(): Boolean {
        val viewState = getCurrentViewState() ?: return false
        val wrappedUser = viewState.wrappedUser
        if (wrappedUser is UserWrapper.InvitedUserWrapper) return false

        if (viewState.doorbells.isEmpty()) return false

        val result = doorbellEventDetailRemoteDataSource.getSubscriptions()
        val idList = ArrayList<String>()
        for (doorbell in viewState.doorbells) {
            idList.add(doorbell.id ?: "")
        }

        for (subscription in result) {
            if (subscription.isActive) {
                // The cast cannot fail because invitations returned earlier.
                if (subscription.userID == (wrappedUser as UserWrapper.RegisteredUserWrapper).user.userID &&
                    subscription.deviceID in idList
                ) {
                    return true
                }
            }

        }

        return false
    }

    /**
     * Feeds an ErrorRemovingAllCredential with no text into processUserInput, which answers with
     * FinishRemovingUserSelf whichever user was removed.
     */
    fun continueRemovingUser() {
        processUserInput(
            AlertState.ErrorRemovingAllCredential(errorTitle = null, errorMessage = null)
        )
    }

    /**
     * Builds the camera row for a doorbell paired with a lock. The value is STATE_ON only for
     * OWNER access, otherwise STATE_OFF. A registered user viewing their own page gets every flag
     * false; other owner-or-invited cases are fully enabled, and doorbells the user neither owns
     * nor is invited to show STATE_OFF but stay clickable.
     */
    fun addDoorbellItem(
        userWrapper: UserWrapper,
        doorbell: Doorbell,
        userAccessibleDoorbell: UserAccessibleDoorbell?
    ): AccessControlBaseItem {
        logger.info("addDoorbellItem ${doorbell.name}")
        logger.info("      $userWrapper")
        val deviceId = doorbell.id ?: ""
        val cameraName = doorbell.name
        val viewValue: AccessControlSettingsItem.AccessControlSettingItemValues =
            when (userAccessibleDoorbell?.accessLevel) {
                AccessLevel.OWNER -> STATE_ON
                else -> STATE_OFF
            }
        return when (userWrapper) {
            is UserWrapper.InvitedUserWrapper -> {
                // Doorbell attached to the invitation: enabled, visible and clickable
                if ((userAccessibleDoorbell !== null && doorbell.isOwnerOrInvited(userAccessibleDoorbell.userIdOrInvitedUserId))) {
                    createCameraItem(deviceId, viewValue, true, true, true, true, userWrapper,cameraName)
                } else {
                    // doorbell is not attached to the invitation
                    createCameraItem(
                        deviceId = deviceId,
                        currentStatus = STATE_OFF,
                        isPairedWithLock = true,
                        isClickable = true,
                        isVisible = true,
                        isEnabled = true,
                        userWrapper = userWrapper,
                    cameraName = cameraName)
                }

            }

            is UserWrapper.RegisteredUserWrapper -> {
                // isOwnerOrInvited is checked against the wrapped User here, but against
                // userIdOrInvitedUserId in the invitation branch.
                if (doorbell.isOwnerOrInvited(userWrapper.user)) {
                    // the registered user is owner of or invited to the doorbell
                    if (User.currentUser() == userWrapper.user) {
                        // grey out the doorbell when the managed user is the current user
                        createCameraItem(deviceId, viewValue, false, false, false, false, userWrapper,cameraName)
                    } else {
                        createCameraItem(deviceId, viewValue, true, true, true, true, userWrapper,cameraName)
                    }
                } else {
                    // Neither owner nor invited: shown as off, but visible and clickable
                    createCameraItem(deviceId, STATE_OFF, true, true, true, true, userWrapper, cameraName)
                }
            }
        }
    }

    /**
     * Looks at the locks in the loaded state, not at the house passed to showRemoveUserAlert;
     * false before any state has loaded.
     */
    fun hasZwaveLock(): Boolean {
        val state = getCurrentViewState() ?: return false
        return state.locks.any { it.zwaveEnabled }
    }

    /**
     * Builder for every camera row; deviceId goes in the lockId slot and cameraName is the only
     * field beyond the common ones.
     */
    fun createCameraItem(
        deviceId: String,
        currentStatus: AccessControlSettingsItem.AccessControlSettingItemValues,
        isPairedWithLock: Boolean,
        isClickable: Boolean,
        isVisible: Boolean,
        isEnabled: Boolean,
        userWrapper: UserWrapper,
        cameraName: String?
    ): AccessControlBaseItem {
        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_CAMERA,
            settingItemValue = currentStatus,
            isClickable = isClickable,
            shouldShow = isVisible,
            managedLockIsEnabled = isEnabled,
            wrappedUser = userWrapper,
            lockId = deviceId,
            isPairedWithLock = isPairedWithLock,
            cameraName = cameraName,
        )
    }

    /**
     * Only the first schedule of the combined credential and other lists is checked. Example: no
     * schedules gives true, [Always, Recurring] gives true, and [Recurring, Always] gives false.
     */
    fun isAlwaysAccessible(userAccessibleLock: UserAccessibleLock): Boolean {
        val schedules = userAccessibleLock.rules.lockPinCredentialsSchedule.plus(userAccessibleLock.rules.otherSchedules)
        return schedules.isEmpty() || schedules.first().type == ScheduleType.Always
    }

    /**
     * Key fob row for the alarm, built when the target is an alarm OWNER, or when
     * isCurrentUserOwner is true and the target's level is not NONE. It is always clickable, shown
     * and enabled; the value depends only on whether a KeyFob credential exists.
     */
    fun createAlarmKeyFobItem(
            userWrapper: AccessControlViewState.UserWrapper,
            keyFobCredentials: UserAccessibleAlarmCredentials?,
            userAccessibleAlarm: UserAccessibleAlarm,
            isCurrentUserOwner: Boolean,
    ): AccessControlBaseItem? {

        return if (userAccessibleAlarm.accessLevel == AccessLevel.OWNER || (isCurrentUserOwner && userAccessibleAlarm.accessLevel != AccessLevel.NONE))
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_KEY_FOB,
                    settingItemValue = if (keyFobCredentials != null) AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_KEY_FOB_REGISTERED
                                 else AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_KEY_FOB_NOT_REGISTERED,
                    isClickable = true,
                    shouldShow = true,
                    managedLockIsEnabled = true,
                    wrappedUser = userWrapper,
                    lockId = userAccessibleAlarm.alarmId,
                    isPairedWithLock = true)

        else null
    }

    /**
     * Example: an OWNER target viewed by someone else gives STATE_OWNER, clickable and enabled; an
     * owner viewing themselves is enabled but not clickable; any other level gives STATE_NONE with
     * both flags equal to whether the wrapper is registered.
     */
    fun createOmniAccessItem(
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem): AccessControlBaseItem {

        var itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NONE
        var isOwner = false
        var isEnable = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper

        when(userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER -> {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OWNER
                isOwner = true
                isEnable =
                    userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper && currentUser != userWrapper.user
                }
            else -> {
                isOwner = isEnable
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_OMNI_ACCESS,
            settingItemValue = itemType,
            isClickable = isEnable,
            shouldShow = true,
            managedLockIsEnabled = isOwner,
            wrappedUser = userWrapper,
            lockId = userAccessibleWASystem.systemID,
            isPairedWithLock = true)
    }

    /**
     * Read-only view of viewStateLiveData for observers.
     */
    fun getAccessControlViewState(): LiveData<ViewModelResult<AccessControlViewState>> = viewStateLiveData

    /**
     * Builds the schedule state item for a lock from the user's accessible lock data
     * and each capability value currently configured on the target lock.
     */
    @VisibleForTesting
    fun getAccessScheduleSetting(
            userWrapper: AccessControlViewState.UserWrapper,
            userAccessibleLock: UserAccessibleLock,
            lock: Lock
    ): AccessControlBaseItem? {

        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper
        // The schedule row can be edited only by a lock owner viewing a registered user who is not
        // an owner; this one flag controls clickable, shown and enabled.
        val enableSetting = !isInvited && User.currentUser().isOwnerForLock(lock) &&
                            userAccessibleLock.accessLevel != AccessLevel.OWNER

        var viewStateValue: AccessControlSettingsItem.AccessControlSettingItemValues? = null
        var subtitleInfo: String? = null

        val schedules = userAccessibleLock.rules.lockPinCredentialsSchedule.plus(userAccessibleLock.rules.otherSchedules)
        // Locks without entry code schedules show a warning whenever the user has an entry code
        // configured, ON or OFF, whatever the schedules say.
        if(lock.isNoEntryCodeSchedule && lock.supportsEntryCodes() &&
           (userAccessibleLock.entryCode == ConfiguredValue.ON || userAccessibleLock.entryCode == ConfiguredValue.OFF)) {
            viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS_HAD_ENTRY_CODE_WARNING
        } else {
            // Only the first combined schedule decides. Example: a GUEST whose first rule is
            // Temporary gets STATE_TEMPORARY with the rule text as subtitle; a first rule of any
            // type other than Always, Recurring or Temporary leaves the value null and no row is
            // built.
            if(userAccessibleLock.accessLevel != AccessLevel.OWNER && schedules.isNotEmpty() && schedules.first().type != ScheduleType.Always) {
                if(schedules.first().type == ScheduleType.Recurring) {
                    viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_RECURRING
                    subtitleInfo = accessScheduleDetail(lock, schedules.first())
                } else if(schedules.first().type == ScheduleType.Temporary) {
                    viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_TEMPORARY
                    subtitleInfo = accessScheduleDetail(lock, schedules.first())
                }
            } else {
                // Owners and always-accessible users land here. On locks without per-user
                // schedules, a registered user is warned about an existing RFID, fingerprint or
                // face credential, checked in that order, so only the first match is shown.
                viewStateValue = if (!lock.supportsSchedulePerUser()) {
                    if (isInvited) {
                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                    } else {
                        when (userWrapper) {
                            is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                            }
                            is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                                when {
                                    lock.supportsRFID() && userAccessibleLock.rfidAccess == ConfiguredValue.ON -> {
                                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS_HAD_RFID_WARNING
                                    }
                                    lock.supportsFingerPrint() && userAccessibleLock.fingerprintAccess == ConfiguredValue.ON -> {
                                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS_HAD_FINGERPRINT_WARNING
                                    }
                                    lock.supportsFace() && userAccessibleLock.face == ConfiguredValue.ON -> {
                                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS_HAD_FACE_WARNING
                                    }
                                    else -> {
                                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                }
            }
        }

        return if (viewStateValue != null) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_SCHEDULE,
                    settingItemValue = viewStateValue,
                    isClickable = enableSetting,
                    shouldShow = enableSetting,
                    managedLockIsEnabled = enableSetting,
                    wrappedUser = userWrapper,
                    lockId = userAccessibleLock.lockId,
                    isPairedWithLock = true,
                    subtitle = subtitleInfo)
        } else {
            null
        }
    }

    /**
     * Example: a GUEST with no credentialsResponse has null rules, so accessType is not Always,
     * matches neither Recurring nor Temporary, and no row is built; an OWNER always gets
     * STATE_ALWAYS. Editing needs a registered non-owner target and isCurrentUserOwner.
     */
    @VisibleForTesting
    fun getAlarmAccessScheduleSetting(
            userWrapper: AccessControlViewState.UserWrapper,
            userAccessibleAlarm: UserAccessibleAlarm,
            alarmHub: AlarmHub,
            isCurrentUserOwner: Boolean,
            credentialsResponse: CredentialsResponse?
    ): AccessControlBaseItem? {

        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper
        val enableSetting = !isInvited && userAccessibleAlarm.accessLevel != AccessLevel.OWNER && isCurrentUserOwner

        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues? = null

        val rules: AlarmAccessSchedule? = credentialsResponse?.rules

        if (userAccessibleAlarm.accessLevel != AccessLevel.OWNER &&
            rules?.accessType != ScheduleType.Always.value
        ) {
            if (rules?.accessType == ScheduleType.Recurring.value) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_RECURRING
            } else if (rules?.accessType == ScheduleType.Temporary.value) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_TEMPORARY
            }
        } else {
            itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
        }

        return if (itemType != null) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_SCHEDULE,
                    settingItemValue = itemType,
                    isClickable = enableSetting,
                    shouldShow = enableSetting,
                    managedLockIsEnabled = enableSetting,
                    wrappedUser = userWrapper,
                    lockId = alarmHub.alarmId,
                    isPairedWithLock = true)
        } else {
            null
        }
    }

    /**
     * Builds an in-memory User for someone known only by an alarm code: the username becomes the
     * first name, and last name and phone are left blank. Nothing here stores it.
     */
    @VisibleForTesting
    fun getAlarmCodeUser(userId: String, username: String): User {
        return User(EntryCodeUser(
                        firstName = username,
                        lastName = "",
                        userId = userId,
                        phone = ""))
    }

    /**
     * Gives the same result as getWindowSystemAccessScheduleSetting for the same inputs: editing
     * needs a registered viewer who owns the window system and a non-owner target, and the first
     * waSystemSchedules rule picks the value.
     */
    @VisibleForTesting
    fun getHubScheduleSetting(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWindowSystem: UserAccessibleWASystem,
        windowSystem: WindowActuatorSystem): AccessControlBaseItem?
    {
        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper

        val enableSettings = if(!isInvited) {
            val user = User.currentUser()
            windowSystem.hasOwner(user) && userAccessibleWindowSystem.accessLevel != AccessLevel.OWNER
        } else {
            false
        }

        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues? = null

        val rules = userAccessibleWindowSystem.rules.waSystemSchedules

        if (userAccessibleWindowSystem.accessLevel != AccessLevel.OWNER &&
            rules.isNotEmpty() && rules.first().type != ScheduleType.Always) {
            if (rules.first().type == ScheduleType.Recurring) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_RECURRING
            } else if (rules.first().type == ScheduleType.Temporary) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_TEMPORARY
            }
        } else {
            itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
        }

        return if (itemType != null) {
            AccessControlSettingsItem(
                type = AccessControlModelType.TYPE_WA_SCHEDULE,
                settingItemValue = itemType,
                isClickable = enableSettings,
                shouldShow = enableSettings,
                managedLockIsEnabled = enableSettings,
                wrappedUser = userWrapper,
                lockId = userAccessibleWindowSystem.systemID,
                isPairedWithLock = true)
        } else {
            null
        }
    }

    /**
     * Example: an OWNER target gets STATE_ALWAYS with all flags false, since the flag needs a
     * non-owner; a GUEST whose first rule is Recurring gets STATE_RECURRING, editable only if the
     * signed-in user owns the system. An empty rule list also gives STATE_ALWAYS.
     */
    @VisibleForTesting
    fun getWindowSystemAccessScheduleSetting(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWindowSystem: UserAccessibleWASystem,
        windowSystem: WindowActuatorSystem): AccessControlBaseItem?
    {
        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper

        val enableSettings = if(!isInvited) {
            val user = User.currentUser()
            windowSystem.hasOwner(user) && userAccessibleWindowSystem.accessLevel != AccessLevel.OWNER
        } else {
            false
        }

        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues? = null

        val rules = userAccessibleWindowSystem.rules.waSystemSchedules

        if (userAccessibleWindowSystem.accessLevel != AccessLevel.OWNER &&
            rules.isNotEmpty() && rules.first().type != ScheduleType.Always) {
            if (rules.first().type == ScheduleType.Recurring) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_RECURRING
            } else if (rules.first().type == ScheduleType.Temporary) {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_TEMPORARY
            }
        } else {
            itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
        }

        return if (itemType != null) {
            AccessControlSettingsItem(
                type = AccessControlModelType.TYPE_WA_SCHEDULE,
                settingItemValue = itemType,
                isClickable = enableSettings,
                shouldShow = enableSettings,
                managedLockIsEnabled = enableSettings,
                wrappedUser = userWrapper,
                lockId = userAccessibleWindowSystem.systemID,
                isPairedWithLock = true)
        } else {
            null
        }
    }

    /**
     * Security area row for the alarm; the value is always STATE_ALARM_AREA_ACCESS_ALL and the
     * name of the user's first armed area goes in additionalInfo. Areas are fetched through the
     * blocking getSecurityAreas only when the user has armed areas, using the first hub in the map
     * when the alarm id is blank.
     */
    fun createAlarmSecurityAreasItem(
            userWrapper: AccessControlViewState.UserWrapper,
            alarmsMap: Map<String, AlarmHub>,
            userAccessibleAlarm: UserAccessibleAlarm,
            isCurrentUserOwner: Boolean): AccessControlBaseItem? {


        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues =
                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_AREA_ACCESS_ALL

        val enableSettings = userWrapper !is AccessControlViewState.UserWrapper.InvitedUserWrapper &&
                             userAccessibleAlarm.accessLevel != AccessLevel.OWNER

        // Falls back to the first known alarm hub when the user's alarm id is blank
        val alarmHubId = if(userAccessibleAlarm.alarmId.isBlank()) alarmsMap.values.stream().findFirst().get().alarmId else userAccessibleAlarm.alarmId
        val alarmAccessAreas = if(userAccessibleAlarm.areaArm.isNotEmpty()) getSecurityAreas(alarmHubId) else listOf<SecurityArea>()
        // With no armed areas the area list is empty, so find never calls its lambda and
        // areaArm.first() is never evaluated; the name is then blank.
        val areaName: String = alarmAccessAreas.find { it.areaId == userAccessibleAlarm.areaArm.first() }?.name ?: ""

        // && binds tighter than ||: built when isCurrentUserOwner is true and the target is not
        // NONE, or when the target is not NONE and the hub has more than one area. Example: a
        // non-owner viewer, a GUEST target and 2 areas gives a row; 1 area gives none.
        return if(isCurrentUserOwner && userAccessibleAlarm.accessLevel != AccessLevel.NONE || (userAccessibleAlarm.accessLevel != AccessLevel.NONE && alarmAccessAreas.size > 1)) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_SECURITY_AREAS,
                    settingItemValue = itemType,
                    isClickable = enableSettings,
                    shouldShow = true,
                    managedLockIsEnabled = enableSettings,
                    wrappedUser = userWrapper,
                    lockId = userAccessibleAlarm.alarmId,
                    isPairedWithLock = true,
                    additionalInfo = areaName)
        } else {
            null
        }
    }

    /**
     * Row for sending the alarm code, built only when the target has some alarm access and a
     * PinCode credential exists; it uses STATE_EMPTY_STRING as its value.
     */
    fun createSendAlarmCodeItem(
            userWrapper: AccessControlViewState.UserWrapper,
            userAccessibleAlarm: UserAccessibleAlarm,
            pinCredentials: UserAccessibleAlarmCredentials?
    ): AccessControlBaseItem? {

        return if(userAccessibleAlarm.accessLevel != AccessLevel.NONE && pinCredentials != null) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_SEND_ALARM_CODE,
                    settingItemValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_EMPTY_STRING,
                    isClickable = true,
                    shouldShow = true,
                    managedLockIsEnabled = true,
                    wrappedUser = userWrapper,
                    lockId = userAccessibleAlarm.alarmId,
                    isPairedWithLock = true)

        } else {
            null
        }
    }

    private var isRefreshPending = false

    /**
     * True only when a registered user views their own page and has GUEST or NONE access on this
     * lock; each credential row builder uses it to disable that case. Example: a guest viewing
     * themselves gets true, while an owner viewing a guest, or any invitation, gets false.
     */
    @VisibleForTesting
    fun isCurrentUserGuestOrNone(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock
    ): Boolean {
        val matchesUser =
            when (userWrapper) {
                is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                    User.currentUser() == userWrapper.user
                }

                is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                    false
                }
            }
        return matchesUser && (userAccessibleLock.accessLevel == AccessLevel.GUEST
                || userAccessibleLock.accessLevel == AccessLevel.NONE)
    }

    // True when the user only has single-credential lock access: no doorbells, window systems or alarm
    @VisibleForTesting
    fun isLockCredentialOnlyUser(accessDevices: ManagedUserDevices): Boolean {
        // The result is stored as isLockCredentialOnlyUser in the view state, where removeUser
        // uses it to skip the server's remove-from-house call.
        return areAllLocksSingleCredential(accessDevices.locks)
                && accessDevices.doorbells.isEmpty()
                && accessDevices.waSystems.isEmpty()
                && accessDevices.alarm.alarmId.isBlank()
    }

    //Creating Discrete Menu Item Types for the ItemList Creation
    private fun createTitleItem(
        userWrapper: AccessControlViewState.UserWrapper, deviceName: String
    ): AccessControlBaseItem {
        // Header row that opens each device section; every section builder adds it before that
        // device's rows.
        return DeviceTitleItem(
            listId = AccessControlModelType.TYPE_TITLE, deviceName = deviceName, userWrapper = userWrapper
        )
    }

    /**
     * Access row for a window system. Example: an OWNER target viewed by another registered user
     * is clickable and enabled; an owner viewing themselves is enabled but not clickable; GUEST
     * and other levels use the registered check for both flags.
     */
    private fun createWaSystemItem(
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem
    ): AccessControlBaseItem {
        val value: AccessControlSettingItemValues
        val showAdd: Boolean
        val showDelete: Boolean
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
            type = AccessControlModelType.TYPE_WA_ACCESS,
            settingItemValue = value,
            isClickable = showAdd,
            shouldShow = true,
            managedLockIsEnabled = showDelete,
            wrappedUser = userWrapper,
            lockId = userAccessibleWASystem.systemID,
            true
        )
    }

    private fun addAlarmItems(
        itemList: MutableList<AccessControlBaseItem>,
        alarmsMap: Map<String, AlarmHub>,
        userAccessibleAlarm: UserAccessibleAlarm,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        credentialsResponse: CredentialsResponse?,
        houseId: String?
    ) {
        // True when the signed-in user owns any alarm hub in this house; a null or blank house id
        // gives false. It gates the code row, schedule editing, the security area row and the key
        // fob row.
        val isCurrentUserOwner = if (!houseId.isNullOrBlank()) {
            currentUser.getHouse(houseId)?.ownedAlarmHubs()?.isNotEmpty() == true
        } else {
            false
        }

        // Only the first credential of each type is used.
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

        // Alarm-code users get no alarm access row and no key fob row, but still get the code,
        // schedule, area and send-code rows when those rows' own conditions hold.
        if (userAccessibleAlarm.accessLevel != AccessLevel.ALARM_CODE) {
            itemList.add(
                createAlarmItem(
                    currentUser = currentUser,
                    userWrapper = userWrapper,
                    userAccessibleAlarm = userAccessibleAlarm,
                    alarmHub = alarmsMap
                )
            )
        }

        createAlarmCodeItem(
            wrappedUser = userWrapper,
            alarmCredential = keypadCode,
            userAccessibleAlarm = userAccessibleAlarm,
            isCurrentUserOwner = isCurrentUserOwner
        )?.let {
            itemList.add(it)
        }

        /*
         * Add access schedule setting item if alarm is available to setup the schedules
         */
        when (userAccessibleAlarm.accessLevel) {
            AccessLevel.OWNER,
            AccessLevel.GUEST,
            AccessLevel.ALARM_CODE -> {
                // This lookup uses the alarm id as received, without the blank fallback used
                // elsewhere, so a blank id finds no hub and the schedule row is skipped with an
                // error log.
                val item = alarmsMap[userAccessibleAlarm.alarmId]?.let {
                    getAlarmAccessScheduleSetting(
                        userWrapper = userWrapper,
                        userAccessibleAlarm = userAccessibleAlarm,
                        alarmHub = it,
                        isCurrentUserOwner = isCurrentUserOwner,
                        credentialsResponse = credentialsResponse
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
                keyFobCredentials = keyfob,
                userAccessibleAlarm = userAccessibleAlarm,
                isCurrentUserOwner = isCurrentUserOwner
            )?.let {
                itemList.add(it)
            }
        }

        createSendAlarmCodeItem(
            userWrapper = userWrapper,
            userAccessibleAlarm = userAccessibleAlarm,
            pinCredentials = keypadCode
        )?.let {
            itemList.add(it)
        }
    }

    /**
     * Loads the View State asynchronously.
     */
    @SuppressLint("CheckResult")
    fun loadAccessControlViewState(): Boolean {
        // A second call while a load runs returns false and starts nothing. Because value is set
        // directly, this must be called on the main thread, as LiveData requires for setValue.
        if (viewStateLiveData.value is ViewModelResult.Processing) {
            return false
        }
        // Built from the previous result; getCurrentViewState reads a state out of Processing as
        // well as Success, so alert handlers can still act during the reload.
        viewStateLiveData.value =
            ViewModelResult.Processing.forInitialization(viewStateLiveData.value)

        viewModelScope.launch(ioDispatcher) {
            // postValue is needed because this runs on the injected ioDispatcher, which may not be
            // the main thread.
            viewStateLiveData.postValue(loadResult())
        }
        // True means a new load was started.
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
        // A system missing from the local database gets no rows at all. Systems without Omni hub
        // support only get the regular window system section.
        val waSystem = waSystemRepository.getSystemFromDb(windowSystem.systemID)
        if (waSystem != null) {
            if (waSystem.supportOmniHub()) {
                addOmniHubItems(itemList, windowSystemMap, windowSystem, currentUser, userWrapper)
                if (!waSystemRepository.hubOnly(windowSystem.systemID)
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
        // The title uses the hub name directly. Only OWNER targets get the schedule row, and since
        // getWindowSystemAccessScheduleSetting gives owners STATE_ALWAYS with every flag false,
        // that row is built with shouldShow false.
        itemList.add(createTitleItem(userWrapper, userAccessibleWASystem.hubName))

        itemList.add(createOmniAccessItem(currentUser, userWrapper, userAccessibleWASystem))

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
        lockMap: Map<String, Lock?>,
        userAccessibleLock: UserAccessibleLock,
        userAccessibleDoorbells: List<UserAccessibleDoorbell>,
        pairedDoorbells: List<Doorbell>,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        isUserSubscribed: Boolean
    ) {

        // Each lock section starts with its title and the lock access row; everything after
        // depends on the target's access level on this lock. lock may be null when the id is not
        // in lockMap, and each builder handles that case itself.
        itemList.add(createTitleItem(userWrapper, userAccessibleLock.lockName))
        val lock = lockMap[userAccessibleLock.lockId]

        val lockItem = createLockItem(
            currentUser,
            userWrapper,
            userAccessibleLock,
            isUserSubscribed
        )
        itemList.add(lockItem)

        val settingsItem = lockItem as? AccessControlSettingsItem
        // The schedule row is skipped when the access row is STATE_NONE, which covers NONE,
        // UNKNOWN and MANAGER, and when the lock is unknown.
        if (settingsItem != null && settingsItem.settingItemValue != AccessControlSettingItemValues.STATE_NONE) {
            //Add schedule setting item if lock is available
            lock?.let { accessSchedule ->
                getAccessScheduleSetting(userWrapper, userAccessibleLock, accessSchedule)
                    ?.apply { itemList.add(this) }
            }
        } else {
            logger.debug("user level is none, needn't show schedule.")
        }

        // Full-access levels get every credential row the lock supports, in a fixed order: entry
        // code, RFID, fingerprint, paired doorbells, face, palm, external fingerprint, inside door
        // PIN. Single-credential levels get only their own row.
        when (userAccessibleLock.accessLevel) {
            AccessLevel.OWNER,
            AccessLevel.GUEST,
            AccessLevel.ALARM_CODE -> {
                createEntryCodeItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                createRfidItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                // The 400-series flag picks between the single-state fingerprint row and the
                // multi-fingerprint row; FINGERPRINT_ONLY below always uses the multi-fingerprint
                // row.
                if (AppFeaturesModel.isEnable400SeriesFingerprint()) {
                    createFingerprintItem(userWrapper, userAccessibleLock, lock)?.let {
                        itemList.add(it)
                    }
                } else {
                    createMultiFingerprintItem(userWrapper, userAccessibleLock, lock)?.let {
                        itemList.add(it)
                    }
                }

                if (userAccessibleDoorbells.isNotEmpty()) {
                    // Pairs are matched on doorbell id, so each paired doorbell gets at most one
                    // camera row, in paired-list order.
                    for (pairedDoorbell in pairedDoorbells) {
                        logger.debug("matching for pairedDoorbell $pairedDoorbell")
                        val foundDoorbell =
                            userAccessibleDoorbells.firstOrNull { it.doorbellId == pairedDoorbell.ID }
                        foundDoorbell?.also { doorbell ->
                            logger.debug("found, adding item for \n    $pairedDoorbell \n  $doorbell")
                            itemList.add(
                                addDoorbellItem(userWrapper, pairedDoorbell, doorbell)
                            )
                        }
                    }
                }
                createFaceItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }

                createPalmItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
                if (AppFeaturesModel.isPandoraFingerprintEnabled()){
                    createPandoraFingerprintItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
                }
                // Here the inside door PIN row needs lock capabilities, so a null lock or null
                // capabilities skip it, while INSIDE_DOOR_PIN_ONLY below calls the builder
                // directly.
                lock?.capabilities?.apply {
                    if (supportsInsideDoorPinCredential) {
                        insideDoorPinItem(userWrapper, userAccessibleLock, lock)?.let {
                            itemList.add(it)
                        }
                    }
                }
            }

            AccessLevel.KEYPAD_ONLY -> {
                createEntryCodeItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

            AccessLevel.RFID_ONLY -> {
                createRfidItem(userWrapper, userAccessibleLock, lock)?.let { itemList.add(it) }
            }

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
            // MANAGER adds nothing after the lock row.
            AccessLevel.MANAGER -> {
            }
        }
    }

    var hasScheduleOrScheduleRequestSupport: Boolean = false

    /**
     * Restores background sync and releases the lock connection when the ViewModel goes away,
     * covering a removal that stopped part way through.
     */
    override fun onCleared() {
        BackgroundSyncTask.setEnabled(true)
        managedLockConnection.close()
    }

    /**
     * Standalone doorbell section: a title and one camera row with isPairedWithLock false. OWNER
     * shows STATE_ON and NONE shows STATE_OFF, both shown and enabled and clickable only for
     * registered users; any other level throws IllegalStateException and aborts the whole load.
     */
    fun appendDoorbellItems(
        itemList: MutableList<AccessControlBaseItem>,
        doorbell: UserAccessibleDoorbell,
        cameraName: String,
        userWrapper: AccessControlViewState.UserWrapper
    ) {
        logger.info("appendStandAloneDoorbellItem $cameraName")
        logger.info(userWrapper.toString())

        itemList.add(createTitleItem(userWrapper, cameraName))
        val isRegisteredUser = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper

        when (doorbell.accessLevel) {
            AccessLevel.OWNER -> itemList.add(
                createCameraItem(
                    deviceId = doorbell.doorbellId,
                    AccessControlSettingItemValues.STATE_ON,
                    isPairedWithLock = false,
                    isClickable = isRegisteredUser,
                    isVisible = true,
                    isEnabled = true,
                    userWrapper = userWrapper,
                    cameraName = cameraName
                )
            )
            AccessLevel.NONE -> itemList.add(
                createCameraItem(
                    deviceId = doorbell.doorbellId,
                    AccessControlSettingItemValues.STATE_OFF,
                    isPairedWithLock = false,
                    isClickable = isRegisteredUser,
                    isVisible = true,
                    isEnabled = true,
                    userWrapper = userWrapper,
                    cameraName = cameraName
                )
            )
            else -> {
                throw IllegalStateException("Doorbell Access level is not recognized")
            }
        }
    }

    /**
     * Single entry point for alert answers. It first posts a Processing event with 0, then routes
     * by alert type. The two remove alerts are interrupted by an external fingerprint warning when
     * one applies, and anything unmatched is dismissed.
     */
    fun processUserInput(viewState: AlertState) {
        alertStateLiveData.postValue(ViewModelResult.Processing.forEvent(0))

        when {
            viewState is AlertState.InitiateAlert -> checkRemovalAlerts()
            viewState is AlertState.VideoSubscriptionAlert -> onVideoSubscriptionAlertAction(viewState)
            viewState is AlertState.RemoveYourSelfAlert -> {
                if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                    showExternalFingerprintOwnerAlert()
                } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                    showExternalFingerprintGuestAlert()
                } else {
                    onUserActionOnAlert(viewState.userActionOnAlert)
                }
            }
            viewState is AlertState.RemoveGuestAlert -> {
                if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.OWNER) {
                    showExternalFingerprintOwnerAlert()
                } else if (resolveExternalFingerprintAlertType() == ExternalFingerprintAlertType.GUEST) {
                    showExternalFingerprintGuestAlert()
                } else {
                    onUserActionOnAlert(viewState.userActionOnAlert)
                }
            }
            viewState is AlertState.UserHasZwaveAlert -> onZwaveAlertAction(viewState)
            viewState is AlertState.UserHasHomeKitAlert -> onHomeKitAlertAction(viewState)
            viewState is AlertState.UserHasZwaveAndHomeKitAlert -> onZwaveAndHomeKitAlertAction(viewState)
            // Whichever user was removed, answering a credential error ends with the self-removal
            // finish event.
            viewState is AlertState.ErrorRemovingAllCredential -> alertStateLiveData.postValue(
                ViewModelResult.Success.forEvent(AlertState.FinishRemovingUserSelf)
            )
            viewState == AlertState.DismissAlert -> dismissAlert()
            else -> dismissAlert()
        }
    }

    /**
     * Regular window system section: a title, formatted with the hub name when the system supports
     * an Omni hub, then the access row, and for OWNER or GUEST targets the schedule row, when the
     * system is known, and the all-devices row.
     */
    fun appendWindowSystemItems(
        itemList: MutableList<AccessControlBaseItem>,
        windowSystemMap: Map<String, WindowActuatorSystem>,
        userAccessibleWASystem: UserAccessibleWASystem,
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
    ) {
        val hubName = userAccessibleWASystem.hubName

        val windowSystems = windowSystemMap[userAccessibleWASystem.systemID]

        itemList.add(
            createTitleItem(
                userWrapper,
                 if (windowSystems != null && windowSystems.supportOmniHub()) {
                    getApplication<Application>().resources.getString(
                        R.string.wa_systems_access_control_title_name_hub_is,
                        userAccessibleWASystem.hubName
                    )
                } else {
                     hubName
                 }
            )
        )
        itemList.add(
            createWaSystemItem(currentUser, userWrapper, userAccessibleWASystem)
        )
        when (userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> {
                windowSystems?.let {
                    getWindowSystemAccessScheduleSetting(
                        userWrapper,
                        userAccessibleWASystem,
                        windowSystems
                    )?.let { itemList.add(it) }
                }
            }
            else -> {}
        }
        when (userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> itemList.add(
                createWaAccessItem(
                    userWrapper,
                    userAccessibleWASystem
                )
            )
            else -> {}
        }
    }

    /**
     * Scans the loaded state's accessible locks for entries with associatedPinToFinger ON. An
     * entry belonging to someone other than the signed-in user gives OWNER at once; for the
     * signed-in user's own entry, the OWNER or GUEST level decides when the lock is stored
     * locally, and other levels or an unknown lock keep scanning. Example: viewing a guest who has
     * one such lock gives OWNER.
     */
    fun resolveExternalFingerprintAlertType(): ExternalFingerprintAlertType {
         val userAccessibleLocks = getCurrentViewState()?.userAccessibleLock

        val currentUser = User.currentUser()

       userAccessibleLocks?.let {
           for (it in userAccessibleLocks) {
               if (it.associatedPinToFinger == ConfiguredValue.ON) {
                   val lock = lockRepository.lockFromDB(it.lockId)
                   if ((currentUser.userID != it.userIdOrInvitedUserId)) {
                       return ExternalFingerprintAlertType.OWNER
                   } else if (lock != null) {
                       when (it.accessLevel) {
                           AccessLevel.OWNER -> return ExternalFingerprintAlertType.OWNER
                           AccessLevel.GUEST -> return ExternalFingerprintAlertType.GUEST
                           else -> logger.info("do nothing")
                       }
                   }

               }
           }
       }

        return ExternalFingerprintAlertType.OTHERS.also {
            logger.info("we do not have external fingerprint")
        }
    }

    fun removeUserActionInitiated() {
        processUserInput(AlertState.InitiateAlert)
    }

    /**
     * Single-state fingerprint row used when the 400-series flag is on. NONE and OFF rows need
     * fingerprint support when the lock is known, plus that flag, and are skipped for invitations;
     * ON rows are built regardless of the flag. A DELETING rule turns every flag off.
     */
    fun createFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues

        when (userAccessibleLock.fingerprintAccess) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFingerPrint()) {
                    return null
                }

                if (!AppFeaturesModel.isEnable400SeriesFingerprint()) {
                    return null
                }

                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        // Example: a lock without per-user schedules and a user whose first
                        // schedule is Temporary gives
                        // STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE; with a null lock the plain
                        // not-registered value is used.
                        uiState = if (lock != null &&
                            !lock.supportsSchedulePerUser() &&
                            !isAlwaysAccessible(userAccessibleLock)
                        ) {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val fingerprintRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FINGERPRINT_ACCESS
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                uiState = if (fingerprintRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false

                    recyclerEnabled = false

                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_400_BIO_FINGERPRINT,
            settingItemValue = uiState,
            isClickable = recyclerEnabled,
            shouldShow = editButtonEnabled,
            managedLockIsEnabled = recyclerAlpha,
            wrappedUser = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPairedWithLock = true
        )
    }

    /**
     * Contactless key row with the same flag rules as the face and single fingerprint rows but no
     * feature flag: NONE and OFF need RFID support when the lock is known, invitations get no row,
     * and ON with a DELETING rule disables everything.
     */
    fun createRfidItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues
        when (userAccessibleLock.rfidAccess) {
            ConfiguredValue.NONE, ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsRFID())
                    return null

                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> return null
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val rfidRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.CONTACTLESS_KEY
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                uiState = if (rfidRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false
                    recyclerEnabled = false

                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }
        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_RFID,
            settingItemValue = uiState,
            isClickable = recyclerEnabled,
            shouldShow = editButtonEnabled,
            managedLockIsEnabled = recyclerAlpha,
            wrappedUser = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPairedWithLock = true
        )
    }

    /**
     * Success gives its value, Processing gives the state it carries, and Failure or no value
     * gives null.
     */
    fun getCurrentViewState(): AccessControlViewState? {
        return when (val result = viewStateLiveData.value) {
            is ViewModelResult.Success -> {
                result.value
            }
            is ViewModelResult.Failure -> {
                null
            }
            is ViewModelResult.Processing -> {
                result.value
            }
            else -> null
        }
    }

     /**
      * Same unwrapping as getCurrentViewState, applied to the latest alert event.
      */
     fun getCurrentAlertState(): AlertState? {
        return when (val result = alertStateLiveData.value) {
            is ViewModelResult.Success -> {
                result.value
            }
            is ViewModelResult.Failure -> {
                null
            }
            is ViewModelResult.Processing -> {
                result.value
            }
            else -> null
        }
    }

    /**
     * Face credential row. Example: a registered guest viewing their own page, with face OFF on a
     * lock without per-user schedules and always-accessible schedules, gets STATE_NOT_REGISTERED
     * with all three flags false.
     */
    fun createFaceItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {

        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        val uiState: AccessControlSettingItemValues

        when (userAccessibleLock.face) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFace()) {
                    return null
                }
                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val faceRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FACE
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                uiState = if (faceRule == Credential.State.DELETING) {
                    editButtonEnabled = false
                    recyclerAlpha = false
                    recyclerEnabled = false
                    AccessControlSettingItemValues.STATE_DELETING
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_FACE,
            settingItemValue = uiState,
            isClickable = recyclerEnabled,
            shouldShow = editButtonEnabled,
            managedLockIsEnabled = recyclerAlpha,
            wrappedUser = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPairedWithLock = true
        )
    }

    /**
     * Fingerprint row that can list several fingerprints. Unlike the other credential rows, an ON
     * fingerprint in DELETING state keeps every flag true and shows
     * STATE_DELETING_CREDENTIAL_LIST; the multi-fingerprint icon needs its feature flag and an
     * OWNER or GUEST target.
     */
    fun createMultiFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var recyclerEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        var editButtonEnabled: Boolean
        var recyclerAlpha: Boolean
        var uiState: AccessControlSettingItemValues

        val isMultiFingerprintEnabled = AppFeaturesModel.isMultipleFingerprintEnabled()
                && isOwnerOrGuest(userAccessibleLock.accessLevel)

        when (userAccessibleLock.fingerprintAccess) {
            ConfiguredValue.NONE,
            ConfiguredValue.OFF -> {
                if (lock != null && !lock.supportsFingerPrint()) {
                    return null
                }
                when (userWrapper) {
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        editButtonEnabled = recyclerEnabled
                        recyclerAlpha = recyclerEnabled
                        uiState = if (lock != null && !lock.supportsSchedulePerUser()) {
                            if (isAlwaysAccessible(userAccessibleLock)) {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED
                            } else {
                                AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                            }
                        } else {
                            AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        }
                    }
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        return null
                    }
                }
            }
            ConfiguredValue.UNKNOWN -> {
                return null
            }
            ConfiguredValue.ON -> {
                val fingerprintRule = userAccessibleLock.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.FINGERPRINT_ACCESS
                }?.state

                editButtonEnabled = true
                recyclerAlpha = true
                uiState = if (fingerprintRule == Credential.State.DELETING) {
                    recyclerEnabled = true
                    editButtonEnabled = true
                    recyclerAlpha = true

                    AccessControlSettingItemValues.STATE_DELETING_CREDENTIAL_LIST
                } else {
                    AccessControlSettingItemValues.STATE_REGISTERED
                }
            }
        }

        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_FINGERPRINT,
            uiState,
            isClickable = recyclerEnabled,
            shouldShow = editButtonEnabled,
            managedLockIsEnabled = recyclerAlpha,
            wrappedUser = userWrapper,
            lockId = userAccessibleLock.lockId,
            isPairedWithLock = true,
            showMultiFingerprintIcon = isMultiFingerprintEnabled
        )

    }

    /**
     * Counterpart of getZwaveLockNames for locks with HomeKit enabled, reading all house locks in
     * order.
     */
    fun getHomekitLockNames(house: House): String {
        // Filter for lock names that are HomeKit enabled
        val homeKitEnabledLockNames = mutableListOf<String>()
        house.houseLocks().forEach {
            if (it.isHomekitEnabled) {
                homeKitEnabledLockNames.add(it.name)
            }
        }
        return getStringFromNameList(homeKitEnabledLockNames)
    }

    /**
     * Inside door PIN row; it is always clickable and shown, and only the enabled flag varies. ON
     * is enabled unless the credential is DELETING, OFF keeps the guest-or-none rule, and NONE
     * needs lock support, so a null lock gives no row.
     */
    fun insideDoorPinItem(
        userWrapper: AccessControlViewState.UserWrapper,
        lockCredential: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        var enabled = !isCurrentUserGuestOrNone(userWrapper, lockCredential)
        val value: AccessControlSettingsItem.AccessControlSettingItemValues
        val configuredValue = lockCredential.insideDoorPin
        when (configuredValue) {
            ConfiguredValue.ON -> {
                // If a credential exists and is in a "Deleting" state, do not allow the user to modify that state.
                val insideDoorPinCredential = lockCredential.rules.lockPinCredentialsSchedule.firstOrNull {
                    it.credentialAccessType == CredentialAccessType.INSIDE_DOOR_PIN
                }
                value = if (insideDoorPinCredential?.state == Credential.State.DELETING) {
                    enabled = false
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING
                } else {
                    enabled = true
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ON
                }
            }
            ConfiguredValue.OFF -> {
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OFF
            }
            ConfiguredValue.NONE -> {
                val lockSupportsCredential = lock?.capabilities?.supportsInsideDoorPinCredential ?: false
                if (lockSupportsCredential) {
                    // Example: a supporting lock with no entry code schedule and a first user
                    // schedule of Recurring asks for a schedule change; with Always or no
                    // schedules it is plain not registered.
                    value = if (lock?.isNoEntryCodeSchedule() == true) {
                        if (isAlwaysAccessible(lockCredential)) {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                        } else {
                            AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                        }
                    } else {
                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                    }
                } else {
                    return null
                }
            }
            else -> {
                // For any other state, do not show inside door pin item.
                return null
            }
        }
        return AccessControlSettingsItem(
            AccessControlModelType.TYPE_INSIDE_DOOR_PIN,
            value,
            true,
            true,
            enabled,
            userWrapper,
            lockCredential.lockId,
            true
        )
    }

    /**
     * Bundle attached to RemoveGuestAlert so the alert carries the signed-in user, the user being
     * removed and the house.
     */
    data class AccessControlData(
        val currentUser: User,
        val userWrapper: AccessControlViewState.UserWrapper,
        val house: House
    )

    /**
     * Snapshot published in viewStateLiveData. canRemove and shouldExit are filled from different
     * values on the two load paths, lockMap and the other maps accumulate devices across reloads,
     * and userItemList is the ordered row list built by the load.
     */
    class AccessControlViewState(
        val currentUser: User,
        val wrappedUser: UserWrapper,
        val house: House,
        val canRemove: Boolean,
        val doorbells: List<Doorbell>,
        val locks: List<Lock>,
        val alarmHub: List<AlarmHub>,
        val devices: List<AAEDevice>,
        val lockMap: Map<String, Lock?>,
        val userAccessibleLock: List<UserAccessibleLock>?,
        val doorbellMap: Map<String, Doorbell>,
        val windowActuatorMap: Map<String, WindowActuatorSystem>,
        val alarmHubsMap: Map<String, AlarmHub>,
        val userItemList: List<AccessControlBaseItem>,
        val shouldExit: Boolean,
        val isLockCredentialOnlyUser: Boolean = false
    ) {
        /**
         * Evaluated once, on first access, by comparing the two users with equals.
         */
        val isViewingSelf: Boolean by lazy {
            when (wrappedUser) {
                is UserWrapper.RegisteredUserWrapper -> {
                    currentUser == wrappedUser.user
                }
                is UserWrapper.InvitedUserWrapper -> {
                    false
                }
            }
        }

        sealed class UserWrapper : Parcelable {
            @Parcelize
            data class RegisteredUserWrapper(val user: @RawValue User) : UserWrapper()

            @Parcelize
            data class InvitedUserWrapper(val invitedUser: InvitedUser) : UserWrapper()
        }
    }

    /**
     * Events of the removal flow. Alerts with a userActionOnAlert come back into processUserInput
     * carrying the user's answer; null is handled like NEGATIVE by the remove and video
     * subscription handlers but lets the flow continue in the Z-Wave and HomeKit handlers.
     */
    sealed class AlertState {

        object InitiateAlert : AlertState()

        /**
         * Carries string resource ids for the title and message, chosen by
         * showExternalFingerprintOwnerAlert or showExternalFingerprintGuestAlert.
         */
        data class UserHasExternalFingerprintAlert(
            @StringRes val title: Int,
            @StringRes val description: Int,
        ) : AlertState()

        object FinishRemovingUser : AlertState()

        object FinishRemovingUserSelf : AlertState()

        /**
         * Title and message come from the server's asyncErrors and either may be null.
         */
        data class ErrorRemovingAllCredential(
            val errorTitle: String?,
            val errorMessage: String?,
        ) : AlertState()

        class RemoveYourSelfAlert(
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class RemoveGuestAlert(
            val accessControlData: AccessControlData?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class VideoSubscriptionAlert(val userActionOnAlert: UserActionOnAlert?) : AlertState()
        object DismissAlert : AlertState()

        class UserHasZwaveAlert(
            val zwaveEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class UserHasHomeKitAlert(
            val homeKitEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        class UserHasZwaveAndHomeKitAlert(
            val zwaveEnabledLocks: String?,
            val homeKitEnabledLocks: String?,
            val userActionOnAlert: UserActionOnAlert?,
        ) : AlertState()

        /**
         * POSITIVE confirms the step and NEGATIVE cancels it in the alert handlers.
         */
        enum class UserActionOnAlert {
            POSITIVE,
            NEGATIVE
        }
    }
}
