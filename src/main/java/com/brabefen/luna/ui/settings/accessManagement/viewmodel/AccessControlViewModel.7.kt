package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl
import com.brabefen.luna.alarms.data.dto.AlarmAccessSchedule
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.settings.subscriptions.SubscriptionRepository
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlSettingsItem
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import com.quabevan.model.data.manageduser.UserAccessibleAlarmCredentials
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.model.manageduser.ConfiguredValue
import com.quabevan.model.manageduser.UserAccessibleAlarm
import com.quabevan.model.manageduser.UserAccessibleLock
import com.quabevan.model.manageduser.UserAccessibleWASystem
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.model.supporting.credentials.schedule.ScheduleType
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Screen-level state for access management; Hilt builds it through AccessControlViewModelFactory
 * because the constructor is an assisted injection.
 */
@HiltViewModel(assistedFactory = AccessControlViewModelFactory::class)
class AccessControlViewModel @AssistedInject constructor(
        application: Application,
        private val lockPolicyRepository: LockPolicyRepository,
        private val windowActuatorSystemRepository: WindowActuatorSystemRepository,
        private val subscriptionRepository: SubscriptionRepository,
        private val alarmRepository: AlarmRepositoryImpl
) : AndroidViewModel(application) {

    private val viewStateLiveData = MutableLiveData<ViewModelResult<AccessControlViewState>>()
    private val managedLockConnection: ManagedLockConnection
    private var alertStateLiveData = MutableLiveData<ViewModelResult<AlertState>>()

    fun isAlwaysAccessible(userAccessibleLock: UserAccessibleLock): Boolean {
        // Lock PIN schedules are placed ahead of the other schedules, so first() reads a PIN
        // schedule whenever one exists. An empty list counts as always accessible.
        val schedules = userAccessibleLock.rules.lockPinCredentialsSchedule.plus(userAccessibleLock.rules.otherSchedules)
        return schedules.isEmpty() || schedules.first().type == ScheduleType.Always
    }

    fun createAlarmKeyFobItem(
            userWrapper: AccessControlViewState.UserWrapper,
            keyFobCredentials: UserAccessibleAlarmCredentials?,
            userAccessibleAlarm: UserAccessibleAlarm,
            isCurrentUserOwner: Boolean,
    ): AccessControlBaseItem? {

        // The alarm's owner always gets the key fob item. A current user who owns the alarm also
        // sees it for any member whose access level is not NONE.
        return if (userAccessibleAlarm.accessLevel == AccessLevel.OWNER || (isCurrentUserOwner && userAccessibleAlarm.accessLevel != AccessLevel.NONE))
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_KEY_FOB,
                    stateValue = if (keyFobCredentials != null) AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_KEY_FOB_REGISTERED
                                 else AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_KEY_FOB_NOT_REGISTERED,
                    isOwner = true,
                    isEnable = true,
                    isVisible = true,
                    user = userWrapper,
                    inviteId = userAccessibleAlarm.alarmId,
                    isShowError = true)

        else null
    }

    fun createOmniAccessItem(
        currentUser: User,
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWASystem: UserAccessibleWASystem): AccessControlBaseItem {

        var itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_NONE
        var isOwner = false
        // Starts enabled only for registered users; invited users stay disabled unless the owner
        // branch below changes it.
        var isEnable = userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper

        when(userAccessibleWASystem.accessLevel) {
            AccessLevel.OWNER -> {
                itemType = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_OWNER
                isOwner = true
                // An owner entry can be edited only when it belongs to a registered user other
                // than the current user, so the current user never edits their own owner entry.
                isEnable =
                    userWrapper is AccessControlViewState.UserWrapper.RegisteredUserWrapper && currentUser != userWrapper.user
                }
            else -> {
                isOwner = isEnable
            }
        }

        return AccessControlSettingsItem(
            type = AccessControlModelType.TYPE_OMNI_ACCESS,
            stateValue = itemType,
            isOwner = isEnable,
            isEnable = true,
            isVisible = isOwner,
            user = userWrapper,
            inviteId = userAccessibleWASystem.systemID,
            isShowError = true)
    }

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
        // Editable only when the target is not invited, the current user owns the lock, and the
        // target is not an owner.
        val enableSetting = !isInvited && User.currentUser().isOwnerForLock(lock) &&
                            userAccessibleLock.accessLevel != AccessLevel.OWNER

        var viewStateValue: AccessControlSettingsItem.AccessControlSettingItemValues? = null
        var subtitleInfo: String? = null

        val schedules = userAccessibleLock.rules.lockPinCredentialsSchedule.plus(userAccessibleLock.rules.otherSchedules)
        // The entry code warning takes priority over any schedule state. It applies only when
        // entry code access is explicitly ON or OFF and the lock both supports entry codes and has
        // no entry code schedule.
        if(lock.isNoEntryCodeSchedule && lock.supportsEntryCodes() &&
           (userAccessibleLock.entryCode == ConfiguredValue.ON || userAccessibleLock.entryCode == ConfiguredValue.OFF)) {
            viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS_HAD_ENTRY_CODE_WARNING
        } else {
            // Only the first combined schedule decides the state. If that type is not Always,
            // Recurring or Temporary, viewStateValue stays null and the method returns null.
            if(userAccessibleLock.accessLevel != AccessLevel.OWNER && schedules.isNotEmpty() && schedules.first().type != ScheduleType.Always) {
                if(schedules.first().type == ScheduleType.Recurring) {
                    viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_RECURRING
                    subtitleInfo = accessScheduleDetail(lock, schedules.first())
                } else if(schedules.first().type == ScheduleType.Temporary) {
                    viewStateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_TEMPORARY
                    subtitleInfo = accessScheduleDetail(lock, schedules.first())
                }
            } else {
                // Credential warnings are shown only on locks without per-user schedules; locks
                // with per-user schedules always report STATE_ALWAYS here.
                viewStateValue = if (!lock.supportsSchedulePerUser()) {
                    if (isInvited) {
                        AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                    } else {
                        when (userWrapper) {
                            is AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALWAYS
                            }
                            is AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                                // At most one warning is shown, checked in order RFID,
                                // fingerprint, face. For example, a user with both RFID and face
                                // ON gets only the RFID warning.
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

        // A null result means the first schedule had an unrecognised type.
        return if (viewStateValue != null) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_SCHEDULE,
                    stateValue = viewStateValue,
                    isOwner = enableSetting,
                    isEnable = enableSetting,
                    isVisible = enableSetting,
                    user = userWrapper,
                    inviteId = userAccessibleLock.lockId,
                    isShowError = true,
                    subtitle = subtitleInfo)
        } else {
            null
        }
    }

    @VisibleForTesting
    fun getAlarmAccessScheduleSetting(
            userWrapper: AccessControlViewState.UserWrapper,
            userAccessibleAlarm: UserAccessibleAlarm,
            alarmHub: AlarmHub,
            isCurrentUserOwner: Boolean,
            credentialsResponse: CredentialsResponse?
    ): AccessControlBaseItem? {

        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper
        // Ownership comes from the caller's isCurrentUserOwner flag rather than from the hub
        // itself.
        val enableSetting = !isInvited && userAccessibleAlarm.accessLevel != AccessLevel.OWNER && isCurrentUserOwner

        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues? = null

        val rules: AlarmAccessSchedule? = credentialsResponse?.rules

        // With no credentials response, rules is null and accessType is null, which is not the
        // Always value. A non-owner then matches neither Recurring nor Temporary and gets no item,
        // while an owner still gets STATE_ALWAYS.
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
                    stateValue = itemType,
                    isOwner = enableSetting,
                    isEnable = enableSetting,
                    isVisible = enableSetting,
                    user = userWrapper,
                    inviteId = alarmHub.alarmId,
                    isShowError = true)
        } else {
            null
        }
    }

    @VisibleForTesting
    fun getAlarmCodeUser(userId: String, username: String): User {
        // Wraps an alarm code user as a User. Only the display name and the guid come from the
        // arguments.
        return User(EntryCodeUser(
                        displayName = username,
                        aaeId = "",
                        guid = userId,
                        email = ""))
    }

    fun getAlertStateLiveData(): LiveData<ViewModelResult<AlertState>> = alertStateLiveData

    @VisibleForTesting
    fun getHubScheduleSetting(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWindowSystem: UserAccessibleWASystem,
        windowSystem: WindowActuatorSystem): AccessControlBaseItem?
    {
        val isInvited = userWrapper is AccessControlViewState.UserWrapper.InvitedUserWrapper

        // Invited users can never edit. Otherwise the current user must own the window system and
        // the target must not be an owner.
        val enableSettings = if(!isInvited) {
            val user = User.currentUser()
            windowSystem.hasOwner(user) && userAccessibleWindowSystem.accessLevel != AccessLevel.OWNER
        } else {
            false
        }

        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues? = null

        val rules = userAccessibleWindowSystem.rules.waSystemSchedules

        // As with locks, only the first window system schedule decides the state. An empty list or
        // an owner target yields STATE_ALWAYS.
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
                stateValue = itemType,
                isOwner = enableSettings,
                isEnable = enableSettings,
                isVisible = enableSettings,
                user = userWrapper,
                inviteId = userAccessibleWindowSystem.systemID,
                isShowError = true)
        } else {
            null
        }
    }

    @VisibleForTesting
    fun getWindowSystemAccessScheduleSetting(
        userWrapper: AccessControlViewState.UserWrapper,
        userAccessibleWindowSystem: UserAccessibleWASystem,
        windowSystem: WindowActuatorSystem): AccessControlBaseItem?
    {
        // Applies the same rules as getHubScheduleSetting and produces the same item type.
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
                stateValue = itemType,
                isOwner = enableSettings,
                isEnable = enableSettings,
                isVisible = enableSettings,
                user = userWrapper,
                inviteId = userAccessibleWindowSystem.systemID,
                isShowError = true)
        } else {
            null
        }
    }

    fun createAlarmSecurityAreasItem(
            userWrapper: AccessControlViewState.UserWrapper,
            alarmsMap: MutableMap<String, AlarmHub>,
            userAccessibleAlarm: UserAccessibleAlarm,
            isCurrentUserOwner: Boolean): AccessControlBaseItem? {


        var itemType: AccessControlSettingsItem.AccessControlSettingItemValues =
                AccessControlSettingsItem.AccessControlSettingItemValues.STATE_ALARM_AREA_ACCESS_ALL

        // Editability depends only on the target: not invited and not an owner. It does not depend
        // on whether the current user owns the alarm.
        val enableSettings = userWrapper !is AccessControlViewState.UserWrapper.InvitedUserWrapper &&
                             userAccessibleAlarm.accessLevel != AccessLevel.OWNER

        // Falls back to the first known alarm hub when the user's alarm id is blank
        val alarmHubId = if(userAccessibleAlarm.alarmId.isBlank()) alarmsMap.values.stream().findFirst().get().alarmId else userAccessibleAlarm.alarmId
        // Areas are loaded only when the user has area arm entries. If alarmId is blank, the line
        // above needs alarmsMap to hold at least one hub, because findFirst().get() throws on an
        // empty map.
        val alarmAccessAreas = if(userAccessibleAlarm.areaArm.isNotEmpty()) getSecurityAreas(alarmHubId) else listOf<SecurityArea>()
        // When alarmAccessAreas is empty, find never runs its lambda, so areaArm.first() is never
        // called on an empty list. The name is blank when no loaded area matches the first areaArm
        // id.
        val areaName: String = alarmAccessAreas.find { it.areaId == userAccessibleAlarm.areaArm.first() }?.name ?: ""

        // Because && binds tighter than ||, this reads as (owner and access not NONE) or (access
        // not NONE and more than one area). For example, a non-owner viewing a hub with two areas
        // sees the item, but not for a hub with one area.
        return if(isCurrentUserOwner && userAccessibleAlarm.accessLevel != AccessLevel.NONE || (userAccessibleAlarm.accessLevel != AccessLevel.NONE && alarmAccessAreas.size > 1)) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_ALARM_SECURITY_AREAS,
                    stateValue = itemType,
                    isOwner = enableSettings,
                    isEnable = true,
                    isVisible = enableSettings,
                    user = userWrapper,
                    inviteId = userAccessibleAlarm.alarmId,
                    isShowError = true,
                    additionalInfo = areaName)
        } else {
            null
        }
    }

    fun createSendAlarmCodeItem(
            userWrapper: AccessControlViewState.UserWrapper,
            userAccessibleAlarm: UserAccessibleAlarm,
            pinCredentials: UserAccessibleAlarmCredentials?
    ): AccessControlBaseItem? {

        // No send-code item is produced until PIN credentials exist for this alarm, and none when
        // access is NONE.
        return if(userAccessibleAlarm.accessLevel != AccessLevel.NONE && pinCredentials != null) {
            AccessControlSettingsItem(
                    type = AccessControlModelType.TYPE_SEND_ALARM_CODE,
                    stateValue = AccessControlSettingsItem.AccessControlSettingItemValues.STATE_EMPTY_STRING,
                    isOwner = true,
                    isEnable = true,
                    isVisible = true,
                    user = userWrapper,
                    inviteId = userAccessibleAlarm.alarmId,
                    isShowError = true)

        } else {
            null
        }
    }

}
