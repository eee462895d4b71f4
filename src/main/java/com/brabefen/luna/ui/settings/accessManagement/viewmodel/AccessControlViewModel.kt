package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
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
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.getStringFromNameList
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.credentials.Credential
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ConfiguredValue
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import com.quabevan.model.supporting.credentials.schedule.CredentialAccessType
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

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
        const val TAG_REMOVE_USER = "tag-remove-user"
        const val ZERO = 0
    }

    private val args = accessControlData

    val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()
    var flag = false

    private val managedLockConnection = ManagedLockConnection()
    /**
     * The save manager shares this ViewModel's ManagedLockConnection instance.
     */
    private val accessSaveManager = AccessSaveManager(brabeFenAPIClientWrapper, managedLockConnection)
    var alertStateLiveData = MutableLiveData<ViewModelResult<AlertState>>()

    /**
     * Builds the entry code item for a lock, or returns null when entry codes can't be managed on it.
     */
    @WorkerThread
    fun createEntryCodeItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        // A null lock or a lock with entry code management disabled gets no entry code item at
        // all.
        if (lock == null || !isEntryCodeManagementEnabled(lock)) return null
        if (!lock.supportsEntryCodes()) return null

        // The item starts enabled unless isCurrentUserGuestOrNone holds. Only the ON branch
        // overrides this.
        var status = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        val value: AccessControlSettingsItem.AccessControlSettingItemValues
        when (userAccessibleLock.entryCode) {
            ConfiguredValue.NONE -> {
                value = if (lock.isNoEntryCodeSchedule && !isAlwaysAccessible(userAccessibleLock)) {
                    // The user's schedule has to change before an entry code can be registered
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE
                } else {
                    AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NOT_REGISTERED
                }
            }
            ConfiguredValue.ON -> {
                // Only the first ENTRY_CODE entry is checked. If there is none, the comparison
                // against DELETING is false and the state is STATE_ON.
                val deletingEntryCode = userAccessibleLock.rules.lockPinCredentialsSchedule
                    .firstOrNull { it.credentialAccessType == CredentialAccessType.ENTRY_CODE }?.state == Credential.State.DELETING
                value =
                    if (deletingEntryCode) AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING else AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ON
                // A deleting entry code disables the item, because the same status feeds all three
                // flags below.
                status = !deletingEntryCode
            }
            ConfiguredValue.OFF -> {
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OFF
            }
            // An unknown configuration produces no item rather than a guessed state.
            ConfiguredValue.UNKNOWN -> return null
        }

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

    fun createPalmItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        if (lock == null || !lock.supportsPalm()) return null

        val isOwnerOrGuest = isOwnerOrGuest(userAccessibleLock.accessLevel)
        var accessEnabled = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)
        val buttonsEnabled: Boolean
        val value: AccessControlSettingsItem.AccessControlSettingItemValues

        when (userAccessibleLock.palm) {
            ConfiguredValue.NONE, ConfiguredValue.OFF -> {
                // The return for invited users leaves the whole function, so they get no palm item
                // when the palm is unset or off.
                value = when (userWrapper) {
                    // Guest should not show in this case
                    is AccessControlViewState.UserWrapper.InvitedUserWrapper -> return null
                    is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        // Without per-user schedules, registering a palm needs an
                        // always-accessible user. Otherwise the schedule must change first.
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
                // Only the first PALM entry in the schedule is checked. If there is none, the
                // state compares as null and the palm counts as not deleting.
                val deletingPalm = userAccessibleLock.rules.lockPinCredentialsSchedule
                    .firstOrNull { it.credentialAccessType == CredentialAccessType.PALM }?.state == Credential.State.DELETING

                if (deletingPalm) {
                    value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_DELETING_CREDENTIAL_LIST
                    // While the palm is being deleted, access is forced on even when the viewer is
                    // a guest or has no access.
                    accessEnabled = true
                } else {
                    value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_REGISTERED
                }
                // Once a palm is on, the buttons stay enabled whether or not it is being deleted.
                buttonsEnabled = true
            }
            ConfiguredValue.UNKNOWN -> return null
        }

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

    fun createPandoraFingerprintItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleLock: UserAccessibleLock,
        lock: Lock?
    ): AccessControlBaseItem? {
        // This starts as the negation of isCurrentUserGuestOrNone and is forced true when the
        // credential is on.
        var hidden = !isCurrentUserGuestOrNone(userWrapper, userAccessibleLock)

        val value: AccessControlSettingsItem.AccessControlSettingItemValues

        when (userAccessibleLock.associatedPinToFinger) {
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
                value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_REGISTERED
                hidden = true
            }
            else -> return null
        }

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

    @WorkerThread
    fun createWaAccessItem(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem
    ): AccessControlBaseItem {

        // The value is always STATE_ALL_DEVICES. Only systemID is read from the system.
        val value = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALL_DEVICES

        // The three flags are fixed at false, false, true, whatever the user or system.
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
     * Only Z-Wave enabled locks are listed, in the house's lock order.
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
        // Nothing is posted until a view state exists.
        val currentViewState = getCurrentViewState() ?: return
        val alertState =
            if (currentViewState.isViewingSelf) {
                // Removing yourself needs no AccessControlData. Removing another user carries the
                // current user, the wrapped user and the house.
                AlertState.RemoveYourSelfAlert(null)
            } else {
                AlertState.RemoveGuestAlert(
                    AccessControlData(
                        currentUser = currentViewState.currentUser,
                        wrappedUser = currentViewState.wrappedUser,
                        house = currentViewState.house
                    ),
                    null
                )
            }
        // postValue lets this run off the main thread. Several posts made before the main thread
        // runs deliver only the last one.
        alertStateLiveData.postValue(ViewModelResult.Success.Factory.forEvent(alertState))
    }

    /**
     * Checks whether an access level allows only a single credential.
     */
    fun isSingleCredentialAccessLevel(accessLevel: AccessLevel): Boolean {
        // Only the four *_ONLY levels count as single credential. Every other level returns false.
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
        // The null-or-empty check keeps all() from returning true on an empty list, so a user with
        // no locks is not reported as single-credential.
        if (userAccessibleLocks.isNullOrEmpty()) return false
        return userAccessibleLocks.all { isSingleCredentialAccessLevel(it.accessLevel) }
    }

}
