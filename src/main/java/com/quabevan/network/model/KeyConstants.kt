/*
 * Defines string literals as compile-time constants on one singleton object, so that code reading
 * or writing keyed data can spell each key the same way everywhere. Because they are `const val`,
 * the compiler copies each value into every place that uses it. A changed value therefore takes
 * effect in a caller only once that caller is recompiled. Many entries differ from another entry
 * only in letter case, and a few have exactly the same value as another entry. The comments below
 * point these out so the right spelling gets picked.
 */
package com.quabevan.network.model

/**
 * String keys shared by the network model classes.
 */
object KeyConstants {

    const val KEY_BRIDGE_AUTH_TOKEN = "bridgeAuthToken"

    /**
     * Some entries declare `: String` and others leave the type to be inferred. Both forms give
     * the same `String` constant, so the annotation changes nothing.
     */
    const val KEY_ALEXA_MODEL_NAME: String = "alexaModelName"
    const val KEY_ASSOCIATED_PIN: String = "associated_pin"
    const val KEY_BATTERY_INFO: String = "batteryInfo"
    /**
     * The value is capitalised, "Bridge", while KEY_CAPABILITIES_BRIDGE holds "bridge". String
     * equality and map lookups are case-sensitive, so the two do not match each other.
     */
    const val KEY_BRIDGE = "Bridge"
    const val KEY_CALIBRATED: String = "Calibrated"
    const val KEY_COUNTRY = "country"
    const val KEY_CREATED_AT = "createdAt"
    const val KEY_DELETED = "deleted"
    /**
     * Several states come in pairs: a lowercase entry and a `_CAPS` entry such as "deleting" and
     * "DELETING". A plain `==` treats the two as different. Compare against the casing the data
     * actually uses, or use `equals(other, ignoreCase = true)` when either form should match.
     */
    const val KEY_DELETING = "deleting"
    const val KEY_DELETING_CAPS = "DELETING"
    const val KEY_DEVICE_ID = "deviceID"
    const val KEY_DEVICE_MODEL = "deviceModel"
    const val KEY_DEVICE_TYPE = "deviceType"
    const val KEY_DISABLED = "disabled"
    const val KEY_DISABLED_CAPS = "DISABLED"
    const val KEY_DISABLING = "disabling"
    const val KEY_DISABLING_CAPS = "DISABLING"
    /**
     * This holds the same "dps" as KEY_CAPABILITIES_DOOR_POSITION_SENSOR. Equal strings hash
     * alike, so a map entry stored under one constant is found with the other.
     */
    const val KEY_DOOR_POSITION_SENSOR: String = "dps"
    const val KEY_DOOR_STATE: String = "doorState"
    const val KEY_DOOR_STATE_OPEN_TIMEOUT = "doorStateOpenTimeout"
    const val KEY_ENABLING = "enabling"
    const val KEY_ENABLING_CAPS = "ENABLING"
    const val KEY_INFO_UPDATED_DATE = "infoUpdatedDate"
    const val KEY_INSIDE_DOOR_PIN = "inside_door_pin"
    const val KEY_INVITATION_ID = "invitationID"
    const val KEY_IOS = "ios"
    /**
     * This is equal to KEY_CAPABILITIES_KEYPAD ("keypad"), so the two constants can be swapped
     * without any change in behaviour.
     */
    const val KEY_KEYPAD = "keypad"
    const val KEY_KEYPAD_DISABLED_AFTER_X_ATTEMPTS: String = "keypadDisabledAfterXAttempts"
    const val KEY_LAST_ONLINE = "lastOnline"
    const val KEY_LAST_OFFLINE = "lastOffline"
    const val KEY_LEVEL = "level"
    const val KEY_HIGH = "high"
    const val KEY_LOW = "low"
    /**
     * This uppercase "LOADED" has a lowercase twin, KEY_LOADED, defined further down. A
     * case-sensitive match finds only one of them.
     */
    const val KEY_LOADED_CAPS = "LOADED"
    const val KEY_LOCALE = "locale"
    const val KEY_LANGUAGE = "language"
    const val KEY_LOCK_ID = "lockID"
    const val KEY_MAC_ADDRESS = "macAddress"
    const val KEY_WIFI_MAC_ADDRESS = "wifiMacAddress"
    const val KEY_MESSAGING_PROTOCOL = "messagingProtocol"
    const val KEY_MESSAGING_URL = "messagingURL"
    const val KEY_MFG_BRIDGE_ID = "mfgBridgeID"
    const val KEY_OTA_VERSION = "otaVersion"
    const val KEY_PHONE_LOWERCASE = "phone"
    const val KEY_PIN = "pin"
    const val KEY_PINS = "pins"
    const val KEY_PRODUCT_ID = "productID"
    const val KEY_PUBSUB_CHANNEL = "pubsubChannel"
    const val KEY_IS_GALILEO = "isGalileo"
    const val KEY_SECURE_URL: String = "secure_url"
    const val KEY_SUPPORTS_DOORBELL_BUTTON_PUSH: String = "supportsDoorbellButtonPush"
    const val KEY_SUPPORTS_ENTRY_CODES: String = "supportsEntryCodes"
    const val KEY_SUPPORTS_PIN_CODES: String = "supportsPinCodes"
    const val KEY_SUPPORTS_FINGERPRINT_CREDENTIAL: String = "supportsFingerprintCredential"
    const val KEY_SUPPORTS_KEY_TAGS: String = "supportsKeyTags"
    const val KEY_TIMEZONE = "timeZone"
    const val KEY_TITLE = "title"
    const val KEY_TYPE_LOWERCASE = "type"
    const val KEY_UPDATED_AT = "updatedAt"
    const val KEY_UPDATING = "updating"
    const val KEY_UPDATING_CAPS = "UPDATING"
    /**
     * "userID" differs from KEY_USER_ID ("UserID") only in its first letter, yet the two strings
     * are never equal.
     */
    const val KEY_USER_ID_LOWER = "userID"
    const val KEY_USES_SLOTS: String = "usesSlots"

    /**
     * Within the capabilities group, KEY_CAPABILITIES_OMNI_HUB holds "wa_hub", which does not echo
     * its name. Search for this key by its value, not its name.
     */
    const val KEY_CAPABILITIES_BRIDGE: String = "bridge"
    const val KEY_CAPABILITIES_LOCK: String = "lock"
    const val KEY_CAPABILITIES_KEYPAD: String = "keypad"
    const val KEY_CAPABILITIES_DOORBELL: String = "doorbell"
    const val KEY_CAPABILITIES_OMNI_HUB: String = "wa_hub"
    const val KEY_CAPABILITIES_DOOR_POSITION_SENSOR: String = "dps"

    const val KEY_APP_BRAND = "appBrand"
    const val KEY_APP_ID = "appID"
    const val KEY_CURRENT_FIRMWARE_VERSION = "currentFirmwareVersion"
    const val KEY_FIRST_NAME_CAMELCASE = "firstName"
    const val KEY_LAST_NAME_CAMELCASE = "lastName"
    const val KEY_TOKENS = "tokens"

    const val KEY_LOCKS = "locks"
    const val KEY_CAMERAS = "cameras"
    const val KEY_BATTERY_RAW = "batteryRaw"
    const val KEY_BATTERY = "battery"
    const val KEY_BATTERY_LEVEL = "batteryLevel"
    const val KEY_IMAGE_INFO = "imageInfo"
    const val KEY_INVITATIONS = "invitations"
    const val KEY_HOST_HARDWARE_ID = "hostHardwareID"

    const val KEY_SLOT = "slot"

    const val KEY_RULE_HASH = "ruleHash"

    /**
     * "id" and "_id" are separate keys. A lookup with one will not find an entry stored under the
     * other.
     */
    const val KEY_ID = "id"
    const val KEY_UNDERSCORE_ID = "_id"
    /**
     * This block spells keys in PascalCase, for example "UserID", "LastName" and "HouseID".
     * Camel-case counterparts such as KEY_FIRST_NAME_CAMELCASE are defined elsewhere, and only the
     * exact spelling matches.
     */
    const val KEY_USER_ID = "UserID"
    const val KEY_USERS = "users"
    const val KEY_LAST_NAME = "LastName"
    const val KEY_FIRST_NAME = "FirstName"
    const val KEY_USER_TYPE = "UserType"
    const val KEY_HOUSE_ID = "HouseID"
    const val KEY_CREATED = "created"
    const val KEY_UPDATED = "updated"
    const val KEY_HOUSE_NAME = "HouseName"
    /**
     * "LockID" is distinct from KEY_LOCK_ID ("lockID"), which is defined earlier.
     */
    const val KEY_LOCK_ID_CAPITALIZED = "LockID"
    const val KEY_LOCK_STATUS = "LockStatus"
    const val KEY_LOCK_NAME = "LockName"
    const val KEY_MANUFACTURER = "manufacturer"
    const val KEY_SERIAL_NUMBER = "serialNumber"
    const val KEY_SKU_NUMBER = "skuNumber"
    const val KEY_CREATEDHK = "createdhk"

    const val KEY_HYPER_BRIDGE: String = "hyperBridge"

    /**
     * "Type" is distinct from KEY_TYPE_LOWERCASE ("type").
     */
    const val KEY_TYPE = "Type"


    const val KEY_FIRMWARE_VERSION = "firmwareVersion"

    const val KEY_NAME = "Name"
    const val KEY_DATE_CREATED = "DateCreated"
    /**
     * "DELETED" is distinct from KEY_DELETED ("deleted"), in line with the other `_CAPS` pairs.
     */
    const val KEY_DELETED_CAPS = "DELETED"
    const val KEY_LOADED = "loaded"
    const val KEY_LOADED_DATE = "loadedDate"
    const val KEY_OFFLINE_KEYS = "OfflineKeys"

    const val KEY_OPERATIVE = "operative"
    const val KEY_VALID = "valid"
    /**
     * "Created" and "Updated" form a third spelling alongside KEY_CREATED/KEY_UPDATED (lowercase)
     * and KEY_CREATED_CAPS ("CREATED"). Each of these matches only itself.
     */
    const val KEY_CREATED_CAPITALIZED = "Created"
    const val KEY_UPDATED_CAPITALIZED = "Updated"

    /**
     * "SerialNumber" is distinct from KEY_SERIAL_NUMBER ("serialNumber").
     */
    const val KEY_SERIAL_NUMBER_CAPITALIZED = "SerialNumber"

    const val KEY_UNVERIFIED = "unverified"

    /**
     * "email" is distinct from KEY_EMAIL ("Email"), which is declared further down.
     */
    const val KEY_EMAIL_LOWERCASE = "email"
    const val KEY_CREATED_CAPS = "CREATED"

    const val KEY_OPTED_IN_TO_ORCHESTRA = "optedInToOrchestra"

    const val KEY_PRODUCT_TYPE_ID = "productTypeID"
    const val KEY_CALLING_USER_ID = "callingUserID"
    const val KEY_OTHER_USER_ID = "otherUserID"

    const val KEY_REMOTE_OPERATE_SECRET = "remoteOperateSecret"
    const val KEY_STATE = "state"
    const val KEY_STATUS = "status"
    const val KEY_IS_STAND_ALONE = "isStandAlone"
    const val KEY_KEY = "key"
    const val KEY_RF = "rf"
    const val KEY_PALM = "palm"
    const val KEY_FACE = "face"
    const val KEY_FINGER = "finger"
    const val KEY_RFID_HID = "rfid_hid"
    const val KEY_HAS_RFID_2FA_CODE = "hasRFID2FACode"

    const val KEY_MESSAGE = "message"
    const val KEY_IDENTIFIERS = "identifiers"
    const val KEY_ACTION = "action"

    const val KEY_RULE = "rule"
    const val KEY_CYPHER = "cypher"
    const val KEY_RULES = "rules"
    const val KEY_SETTINGS_VERSION = "settingsVersion"
    const val KEY_ORIGINAL = "original"

    const val KEY_IS_LOCKED_STATUS_CHANGED = "isLockStatusChanged"

    const val KEY_PARAMETERS_TO_SET = "parametersToSet"

    const val KEY_ACCESS_TIMES = "accessTimes"

    const val KEY_ACCESS_RECURRENCE = "accessRecurrence"
    const val KEY_ACCESS_TYPE = "accessType"
    const val KEY_IDENTIFIER = "identifier"
    const val KEY_DATE_TIME = "dateTime"
    const val KEY_CURRENT = "current"
    const val KEY_ORIGINAL_DESCRIPTION = "originalDescription"
    const val KEY_SCHEDULE = "schedule"

    const val KEY_HOST_LOCK_INFO = "hostLockInfo"

    const val KEY_MODULE_SERIAL_NUMBER = "moduleSerialNumber"

    const val KEY_EMAIL = "Email"

    const val KEY_SUPPORTS_FW_DOWNGRADE = "supportsFWDowngrade"

    const val KEY_THUMBNAIL = "thumbnail"
    const val KEY_FORMAT = "format"
    const val KEY_WIDTH = "width"
    const val KEY_HEIGHT = "height"
    /**
     * "PhoneNo" is a separate key from KEY_PHONE_LOWERCASE ("phone").
     */
    const val KEY_PHONE_NO = "PhoneNo"

    const val KEY_PIN_LENGTH_MIN = "pinLengthMin"
    const val KEY_PIN_LENGTH_MAX = "pinLengthMax"

    const val KEY_LAST_CHANGE_DATE = "lastChangeDate"
    const val KEY_LAST_CHANGE_VOLTAGE = "lastChangeVoltage"

    const val KEY_URL = "url"

    const val KEY_GEOFENCE_LIMITS = "geofenceLimits"
    const val KEY_MINIMUM_GEOFENCE = "minimumGeofence"
    const val KEY_MAXIMUM_GEOFENCE = "maximumGeofence"

    const val KEY_MIN_GPS_ACCURACY_REQUIRED = "minGPSAccuracyRequired"
    const val KEY_GPS_ACCURACY_MULTIPLIER = "gpsAccuracyMultiplier"

    const val KEY_BATTERY_WARNING_POPUP = "batteryWarningPopup"
    const val KEY_WARNING_STATE = "warningState"
    const val KEY_INTEGRATION_MODE_ENABLED = "integrationModeEnabled"
    const val KEY_DEBOUNCE_INTERVAL = "debounceInterval"

    const val KEY_HOMEKIT_ENABLED = "homeKitEnabled"
    /**
     * This key starts with a capital letter, unlike KEY_HOMEKIT_ENABLED ("homeKitEnabled") just
     * above it.
     */
    const val KEY_HOME_KIT_SETUP_PAYLOAD = "HomeKitSetupPayload"
    const val KEY_ZWAVE_DSK = "zWaveDSK"
    const val KEY_ZWAVE_ENABLED = "zWaveEnabled"
}
