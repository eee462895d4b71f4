package com.brabefen.luna.ui.settings.accessManagement.model

import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper

/**
 * One setting row of a user's access screen: what [type] of setting, its [settingItemValue], whether a tap
 * opens it ([isClickable]), whether the row shows its link arrow ([shouldShow]) and whether it is drawn as
 * enabled ([managedLockIsEnabled]), on the device [lockId].
 */
class AccessControlSettingsItem(
    type: AccessControlModelType,
    val settingItemValue: AccessControlSettingItemValues,
    val isClickable: Boolean,
    val shouldShow: Boolean,
    val managedLockIsEnabled: Boolean,
    wrappedUser: UserWrapper,
    val lockId: String?,
    val isPairedWithLock: Boolean,
    val isOwnerOrGuest: Boolean = false,
    val cameraName: String? = null,
    val subtitle: String? = null,
    val additionalInfo: String? = null,
    val showMultiFingerprintIcon: Boolean = false
) : AccessControlBaseItem(type, wrappedUser) {

    enum class AccessControlSettingItemValues {
        STATE_OWNER,
        STATE_GUEST,
        STATE_NONE,
        STATE_INSIDE_DOOR_PIN_CODE_ONLY,
        STATE_KEYPAD_ONLY,
        STATE_CONTACTLESSKEY_ONLY,
        STATE_FINGERPRINT_ONLY,
        STATE_FACE_ONLY,
        STATE_PALM_ONLY,
        STATE_ALARM_CODE_ENABLED,
        STATE_ALARM_CODE,
        STATE_ALARM_CODE_NOT_REGISTERED,
        STATE_ALARM_KEY_FOB_REGISTERED,
        STATE_ALARM_KEY_FOB_NOT_REGISTERED,
        STATE_ALARM_AREA_ACCESS_ALL,
        STATE_ALL_DEVICES,
        STATE_ALWAYS,
        STATE_RECURRING,
        STATE_TEMPORARY,
        STATE_ALWAYS_HAD_ENTRY_CODE_WARNING,
        STATE_ALWAYS_HAD_FINGERPRINT_WARNING,
        STATE_ALWAYS_HAD_RFID_WARNING,
        STATE_ALWAYS_HAD_FACE_WARNING,
        STATE_ON,
        STATE_OFF,
        STATE_REGISTERED,
        STATE_NOT_REGISTERED,
        STATE_NOT_REGISTERED_REQUIRE_SCHEDULE_CHANGE,
        STATE_DELETING,
        STATE_DELETING_CREDENTIAL_LIST,
        STATE_EMPTY_STRING,
    }
}
