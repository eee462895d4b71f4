package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.lifecycle.AndroidViewModel
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.ui.main.house.activitylog.doorbelleventdetail.DoorbellEventDetailRemoteDataSource
import com.brabefen.luna.ui.settings.accessManagement.AccessControlRepository
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem.AccessControlSettingItemValues.*
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.adapt
import com.quabevan.model.data.manageduser.UserAccessibleAlarmCredentials
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.UserAccessibleAlarm
import com.quabevan.model.manageduser.UserAccessibleDoorbell
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.supporting.credentials.schedule.Rule
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Named
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
    application: Application,
    private val accessControlRepository: AccessControlRepository,
    private val houseRepository: HouseRepository,
    private val doorbellRepository: DoorbellRepository,
    private val lockPolicyRepository: LockPolicyRepository,
    private val doorbellEventDetailDataSource: DoorbellEventDetailRemoteDataSource,
    private val managedLockConnection: ManagedLockConnection,
    @Assisted private val args: AccessControlViewModelArgs,
    @Named(DISPATCHER_IO) private val dispatcher: CoroutineDispatcher
) :
    AndroidViewModel(application) {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AccessControlViewModel::class.java)
    }

    @WorkerThread
    fun isEntryCodeManagementEnabled(lock: Lock): Boolean {
        // Blocks the calling thread until the policy fetch finishes on the IO dispatcher, so this
        // must never run on the main thread. A failed fetch reports management as disabled.
        return runBlocking(dispatcher) {
            val lockPolicyResponse = lockPolicyRepository.getLockPolicy(lock.id)
            when (lockPolicyResponse) {
                is AuResult.Failure -> {
                    false
                }

                is AuResult.Success -> {
                    // A policy that leaves the flag unset counts as enabled. Only an explicit
                    // false turns management off.
                    lockPolicyResponse.value.entryCodeManagementEnabled ?: true
                }
            }
        }
    }

    /**
     * Builds the lock access row for one user. Each access level sets the shown state, whether the
     * row can be tapped, whether it is shown, and whether it is drawn as enabled.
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

        // A null access level throws here.
        when (userAccessibleLock.accessLevel!!) {
            AccessLevel.OWNER -> {
                state = STATE_OWNER
                // For an owner, a subscribed user gets a greyed-out row.
                activity = !isUserSubscribed

                // Clickable only for a registered user other than the current one,
                // and only while the user is not subscribed
                clickable = (userWrapper is UserWrapper.RegisteredUserWrapper
                        && !currentUser.equals((userWrapper as UserWrapper.RegisteredUserWrapper).user)
                        && !isUserSubscribed)

                visibility = true
            }
            AccessLevel.NONE -> {
                state = STATE_NONE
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
            // Alarm-code access on a lock is hidden and can't be tapped, but still counts as
            // enabled for a registered user.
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
            // Unknown and manager levels are treated like no access and are fully hidden.
            AccessLevel.UNKNOWN,
            AccessLevel.MANAGER -> {
                state = STATE_NONE
                clickable = false
                visibility = false
                activity = false
            }
        }

        // Lock rows are always marked as paired.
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

    fun isOwnerOrGuest(accessLevel: AccessLevel): Boolean {
        return when (accessLevel) {
            AccessLevel.OWNER, AccessLevel.GUEST -> true
            else -> false
        }
    }


    /**
     * Returns null when no rule text can be built for the schedule.
     */
    @VisibleForTesting
    fun accessScheduleDetail(lock: Lock, rule: Rule): String? {
        val emptyString = getApplication<Application>().getString(R.string.empty_string)
        val timeZone: DateTimeZone = lock.lockTimezone
        // The rule is converted into the lock's own time zone before formatting, so the text shows
        // the times at the lock.
        val ss = rule.adapt(timeZone)

        val ruleString = BrabeFenUtils.getRuleStringForSchedules(EntryCodeSchedule(ss), emptyString)
        return ruleString?.resolve(getApplication())
    }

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
        // A blank alarm id falls back to the first hub in the map's iteration order. If the map is
        // empty, get() throws NoSuchElementException.
        if(ahid.isBlank()){
            ahid = alarmHub.values.stream().findFirst().get().alarmId
        }


        // A null access level throws here.
        when (userAccessibleAlarm.accessLevel!!) {
            AccessLevel.OWNER -> {
                state = STATE_OWNER
                // Unlike lock owners, alarm owners have no subscription check. The row is
                // clickable for any registered user other than the current one.
                clickable = userWrapper is UserWrapper.RegisteredUserWrapper
                        && !currentUser.equals((userWrapper as UserWrapper.RegisteredUserWrapper).user)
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
                // Alarm-code rows are hidden, but they still count as enabled for a registered
                // user.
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


    fun isHomekitEnabledForOwner(): Boolean {
        // With no view state, HomeKit counts as off.
        val state = getCurrentViewState() ?: return false
        val wrappedUser = state.wrappedUser
        return when (wrappedUser) {
            is UserWrapper.InvitedUserWrapper -> false
            is UserWrapper.RegisteredUserWrapper -> {
                // The user is loaded again from the database by id, and that copy is used for the
                // ownership check.
                val currentUser = User.getFromDB(wrappedUser.user.userID)
                state.locks.any { lock -> lock.isHomekitEnabled && lock.hasOwner(currentUser) }
            }
        }
    }

    fun createAlarmCodeItem(
        wrappedUser: UserWrapper,
        alarmCredential: UserAccessibleAlarmCredentials?,
        userAccessibleAlarm: UserAccessibleAlarm,
        isCurrentUserOwner: Boolean
    ): AccessControlBaseItem? {
        val isUserInvitedUser = wrappedUser is UserWrapper.InvitedUserWrapper
        // Enabled only when the viewer owns the alarm and the managed user has registered, not
        // just been invited.
        val isEnabled = isCurrentUserOwner && !isUserInvitedUser
        val state: AccessControlSettingsItem.AccessControlSettingItemValues = if (alarmCredential != null) {
            // present
            STATE_ALARM_CODE_ENABLED
        } else {
            STATE_ALARM_CODE_NOT_REGISTERED
        }

        // Returns null when the viewer is not an owner or the user has no access to this alarm, so
        // no code row appears.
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
     * True only if the registered managed user has an active subscription on one of the doorbells
     * in the current view state.
     */
    suspend fun hasActiveDoorbellSubscription(): Boolean {
        val viewState = getCurrentViewState() ?: return false
        val wrappedUser = viewState.wrappedUser
        // These cheap checks come first, so the subscription list is only fetched for a registered
        // user with at least one doorbell.
        if (wrappedUser is UserWrapper.InvitedUserWrapper) return false

        if (viewState.doorbells.isEmpty()) return false

        val result = doorbellEventDetailDataSource.getSubscriptions()
        val idList = ArrayList<String>()
        for (doorbell in viewState.doorbells) {
            // Doorbells without an id are added as an empty string.
            idList.add(doorbell.id ?: "")
        }

        for (subscription in result) {
            if (subscription.isActive) {
                // The cast can't fail, because invited users have already returned false above.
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
     * Goes on with removal by sending the credential-removal error state with no extra instruction
     * or name text.
     */
    fun continueRemovingUser() {
        processUserInput(
            AlertState.ErrorRemovingAllCredential(specialInstruction = null, secondPartOfUserName = null)
        )
    }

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
                if ((userAccessibleDoorbell !== null && doorbell.isOwnerOrInvited(userAccessibleDoorbell.getUserIdOrInvitedUserId()))) {
                    // The four positional flags are, in order, isPairedWithLock, isClickable,
                    // isVisible and isEnabled.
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
                // When the managed user is the current user, all four flags are false, so that row
                // is neither shown, clickable nor enabled.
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

    fun hasZwaveLock(): Boolean {
        val state = getCurrentViewState() ?: return false
        // False when there is no view state or no lock has Z-Wave enabled.
        return state.locks.any { it.zwaveEnabled }
    }

    /**
     * The doorbell device id goes in the item's lockId field.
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
}
