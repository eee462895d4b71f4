package com.brabefen.luna.ui.settings.accessManagement.model

/** The kinds of rows of a user's access screen, and the kind of credential a credential screen manages. */
enum class AccessControlModelType {
    TYPE_TITLE,
    TYPE_USER_DETAILS,
    TYPE_ACCESS,
    TYPE_SCHEDULE,
    TYPE_OMNI_ACCESS,
    TYPE_CAMERA,
    TYPE_ENTRYCODE,
    TYPE_INSIDE_DOOR_PIN,
    TYPE_FINGERPRINT,
    TYPE_PANDORA_FINGERPRINT,
    TYPE_400_BIO_FINGERPRINT,
    TYPE_RFID,
    TYPE_FACE,
    TYPE_PALM,
    TYPE_ALARM_ACCESS,
    TYPE_ALARM_CODE,
    TYPE_SEND_ALARM_CODE,
    TYPE_ALARM_KEY_FOB,
    TYPE_ALARM_SCHEDULE,
    TYPE_ALARM_SECURITY_AREAS,
    TYPE_WA_ACCESS,
    TYPE_WA_ACCESS_DEVICE,
    TYPE_WA_SCHEDULE,
}
