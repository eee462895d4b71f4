package com.brabefen.luna.model.capability

import com.brabefen.luna.framework.Capabilities
import com.brabefen.luna.model.capability.response.SupportedLockLanguagesModel
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel
import com.brabefen.luna.model.capability.response.SupportedRingtoneVolumeModel
import com.brabefen.luna.model.intermediary.capabilities.LockCapabilitiesData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.quabevan.model.data.capabilities.AutoLockCapability
import com.quabevan.model.data.capabilities.Battery
import com.quabevan.model.data.capabilities.Calibration
import com.quabevan.model.data.capabilities.LockPositionDetection
import com.quabevan.model.data.capabilities.MatterInfo

/**
 * What a lock can do, as the cloud describes it (the "lock" object of a capabilities answer) and as it
 * is kept per lock in the database. Absent flags read false, absent lists empty.
 */
class LockCapabilities : Capabilities, android.os.Parcelable {

    var type: Int = 0
    var isFirstAugustLock: Boolean = false
    var standalone: Boolean = false
    var integratedKeypad: Boolean = false
    var homekit: Boolean = false
    var zwave: Boolean = false
    var doorSense: Boolean = false
    var hasMagnetometer: Boolean = false
    var hasSpeaker: Boolean = false
    var hasIntegratedWiFi: Boolean = false
    /** The Wi-Fi bands the lock's integrated Wi-Fi works on (none given for a lock without it). */
    var wifiFrequencies: List<WiFiFrequency>? = null
    var hasConfigurableTamperNotifications: Boolean = false
    var hasDoorbell: Boolean = false
    var concurrentBLE: Int = 0
    var calibrationType: Calibration? = null
    var lockPositionDetection: LockPositionDetection? = null
    var batteryType: Battery? = null
    var autoLock: Set<AutoLockCapability>? = null
    var autoOpen: Boolean = false
    var autoClose: Set<AutoCloseCapability>? = null
    var operatingModes: List<HostLockOpModes> = emptyList()
    var matterInfo: MatterInfo? = null
    var supportedModules: List<String> = emptyList()
    var supportedDots: List<String> = emptyList()
    /** The ids of the partner services the lock works with. */
    var supportedPartners: List<String>? = null
    var languages: List<String> = emptyList()
    var volume: List<String> = emptyList()
    var supportedLockLanguages: List<SupportedLockLanguagesModel>? = null
    var supportedRingtones: List<SupportedRingtoneModel> = emptyList()
    var supportedRingtoneVolumes: List<SupportedRingtoneVolumeModel> = emptyList()
    var oneTouch: Boolean = false
    var shutdownTime: Boolean = false
    var wrongCode: Boolean = false
    var insideLED: Boolean = false
    var insideButtonUnlock: Boolean = false
    var showInsideButtonUnlockSetting: Boolean = false
    var showInstallationOptionalButton: Boolean = false
    var requiresManualLock: Boolean = false
    var warnBeforeLocking: Boolean = false
    var supportsShabbatMode: Boolean = false
    var supportsLightToggle: Boolean = false
    var supportsDeliveryMode: Boolean = false
    var scheduledSmartAlerts: Boolean = false
    var supportsVacationMode: Boolean = false
    var supportsMotionDetection: Boolean = false
    var supportsMultiPointLockingNotification: Boolean = false
    var supportsLowBatteryAutoUnlock: Boolean = false
    var supportsAutoUnlockScheduled: Boolean = false
    /** Whether the lock offers auto-unlock when the user comes home. */
    @SerializedName("autoUnlock")
    var isAutoUnlockEnabled: Boolean = false
    /** Whether the door-ajar notification setting is kept out of the lock's settings. */
    var isHiddenDoorAjarNotification: Boolean = false
    /** Whether the lock's Unity device settings (the Unity settings screen) are offered. */
    var isUnityDeviceSettingEnabled: Boolean = false
    /** Whether the lock must be told which way its door opens (the handing) before use. */
    var requiresHanding: Boolean = false
    var supportsMasterCodeSetup: Boolean = false
    var supportsMasterCodeLockSetting: Boolean = false
    /** The lock's slot for the master code, when it has one. */
    var masterPinSlot: Int? = null
    var supportsRFIDLegacy: Boolean = false
    var supportsSecureMode: Boolean = false
    var supportsSecureModeCodeDisable: Boolean = false
    var supportsSecureModeMobileControl: Boolean = false
    var supportsRotation: Boolean = false
    var supportsHandlePositionSensor: Boolean = false
    var supportsSchedulePerUser: Boolean = false
    /** The lock can head a pair of linked locks, which the cloud's device group joins. */
    var supportsPrimaryDualLock: Boolean = false
    /** The lock can be the second lock of a linked pair. */
    var supportsSecondaryDualLock: Boolean = false
    var rtc: Boolean = false
    var supportsPinCodes: Boolean = false
    var supportsInsideDoorPinCredential: Boolean = false
    /** The pattern an inside-door PIN must match, with its length as the pattern's count (as "^[0-9]{4}$"). */
    var insideDoorPinRegex: String? = null
    var supportsFingerprintCredential: Boolean = false
    var supportsExternalFingerprintCredential: Boolean = false
    var supportsFaceCredential: Boolean = false
    var supportsPalmCredential: Boolean = false
    var supportsRFIDCredential: Boolean = false
    var supportsFingerprintOnlyAccess: Boolean = false
    var supportsExternalFingerprintOnlyAccess: Boolean = false
    var supportsFaceOnlyAccess: Boolean = false
    var supportsPalmOnlyAccess: Boolean = false
    var supportsRFIDOnlyAccess: Boolean = false
    var hostHardwareLockInfo: HostHardwareLockInfo? = null

    /** The video lock's quick replies, by language. */
    var quickMessage: List<QuickMessage>? = null

    /** The video lock's voice-changer pitches, by language. */
    var voiceChangerPitch: List<VoiceChangerPitch>? = null

    /** The protocols the lock's Bluetooth chip speaks with the host lock it is fitted to. */
    var supportedProtocols: List<SupportedHostLockProtocol> = emptyList()

    /** Whether the host lock must authorize the module before it takes commands. */
    var hostLockRequiresAuthorization: Boolean = false

    /** Capabilities of the devices that come with this lock; not stored with it. */
    @Transient
    var relatedCapabilities: MutableList<IntermediaryCapabilities> = mutableListOf()

    /** Whether the lock keeps more than one Bluetooth connection open at once. */
    fun canPairMultipleBleConnections(): Boolean = concurrentBLE > 1

    /** Whether the lock knows how it turns (single or multiple turns), which its calibration needs. */
    fun canCalibrate(): Boolean = calibrationType == Calibration.SINGLE_TURN || calibrationType == Calibration.MULTI_TURN

    fun isAutoLockEnabled(): Boolean = autoLock?.any { it != AutoLockCapability.NONE } == true

    /** The form kept in the database. */
    fun toJson(): String = GSON.toJson(this)

    /** Handed between screens in its database form. */
    override fun writeToParcel(dest: android.os.Parcel, flags: Int) = dest.writeString(toJson())

    override fun describeContents(): Int = 0

    class Builder {
        private var capabilities = LockCapabilities()
        val relatedCapabilities: MutableList<IntermediaryCapabilities> = mutableListOf()

        /** Reads the "lock" object of the cloud's answer; null leaves every capability absent. */
        fun fromAPI(lock: JsonObject?): Builder {
            if (lock != null) {
                capabilities = GSON.fromJson(lock, LockCapabilities::class.java)
                lock.getAsJsonObject(HOST_HARDWARE_KEY)?.let {
                    capabilities.hostHardwareLockInfo = HostHardwareLockInfo.fromJson(it)
                }
            }
            return this
        }

        fun fromDB(data: LockCapabilitiesData): Builder {
            data.capabilities?.let { capabilities = GSON.fromJson(it, LockCapabilities::class.java) }
            return this
        }

        fun build(): LockCapabilities = capabilities.also {
            it.relatedCapabilities = relatedCapabilities.toMutableList()
        }
    }

    companion object {
        private const val HOST_HARDWARE_KEY = "hostHardware"
        private val GSON = Gson()

        @JvmField
        val CREATOR = object : android.os.Parcelable.Creator<LockCapabilities> {
            override fun createFromParcel(source: android.os.Parcel): LockCapabilities =
                GSON.fromJson(source.readString(), LockCapabilities::class.java)

            override fun newArray(size: Int): Array<LockCapabilities?> = arrayOfNulls(size)
        }
    }
}
