package com.quabevan.model.data.capabilities

import android.os.Parcel
import android.os.Parcelable
import com.quabevan.base.device.model.HostLockProtocol

// This file is an excerpt of the Capabilities class. It holds the LockCapabilities nested class,
// whose writeToParcel method serialises every lock capability field in order.
// Members used here but declared in other parts of the class:
//   private val supportedDots: List<String>?
//   private val supportsRotation: Boolean?
//   private val supportsInsideDoorPinCredential: Boolean
//   private val insideDoorPinRegex: String?
//   private val supportsAutoUnlockScheduled: Boolean?
//   private val supportsMultiPointLockingNotification: Boolean?
//   private val supportedExtendedFunctions: SupportedExtendedFunctions?
//   private val matter: MatterInfo?
//   private val supportedRingtoneVolumes: List<SupportedRingtoneVolume>?
//   private val supportedRingtones: List<SupportedRingtone>?
//   private val supportsManualOperate: Boolean?
//   private val supportsPalmCredential: Boolean?
//   private val supportsPalmOnlyAccess: Boolean?
//   private val wifiSetupMode: Int?
//   private val supportsVideoStreaming: Boolean?
//   private val supportsMotionDetection: Boolean?
//   private val hasDoorbell: Boolean?
//   private val requiresManualLock: Boolean?
//   private val disableExternalOneTouchLock: Boolean?
sealed class Capabilities {

    /**
     * A lock capability set that is written to a Parcel field by field. Only type has no default,
     * so callers must pass it, though null is allowed; every other constructor property defaults
     * to null. As a data class, its equals, hashCode and copy cover only the constructor
     * properties.
     */
    data class LockCapabilities(

        private val type: Int?,

        private val bluetooth: Boolean? = null,

        private val concurrentBLE: Int? = null,

        private val supportsFastBridge: Boolean? = null,

        private val doorSense: Boolean? = null,

        private val zwave: Boolean? = null,

        private val homekit: Boolean? = null,

        private val hasSpeaker: Boolean? = null,

        private val rtc: Boolean? = null,

        private val scheduledSmartAlerts: Boolean? = null,

        private val led: Boolean? = null,

        private val standalone: Boolean? = null,

        private val integratedDeadbolt: Boolean? = null,

        private val hasIntegratedWiFi: Boolean? = null,

        private val hasQRCode: Boolean? = null,

        private val autolock: List<AutoLockCapability>? = null,

        private val chipset: List<Chipset>? = null,

        private val chipSets: ChipSets? = null,

        private val hardwareProfiles: List<AccessoryProfile>? = null,

        private val validAccessories: List<AccessoryProfile>? = null,

        private val wifiFrequencies: List<WifiFrequency>? = null,

        private val batteryType: Battery? = null,

        private val lockPositionDetection: LockPositionDetection? = null,

        private val calibrationType: Calibration? = null,

        private val installInstructions: LockCapabilitiesInstallInstructions? = null,

        private val hostLock: HostLockCapabilities? = null,

        private val supportedProtocols: List<HostLockProtocol>? = null,

        private val hostLockRequiresAuthorization: Boolean? = null,

        private val factoryResetRequiresBLEConnection: Boolean? = null,

        private val integratedKeypad: Boolean? = null,

        private val autoUnlock: Boolean? = null,

        private val operatingModes: List<String>? = null,

        private val pinLengthMin: Int? = null,

        private val pinLengthMax: Int? = null,

        private val masterPinSlot: Int? = null,

        private val wrongCode: Boolean? = null,

        private val shutdownTime: Boolean? = null,

        private val volume: List<String>? = null,

        private val oneTouch: Boolean? = null,

        private val supportedModules: List<String>? = null,

        private val supportsFingerprintCredential: Boolean? = null,

        private val supportsExternalFingerprintCredential: Boolean? = null,

        private val supportsFingerprintOnlyAccess: Boolean? = null,

        private val manufacturer: String? = null,

        private val isFirstAugustLock: Boolean? = null,

        private val hasMagnetometer: Boolean? = null,

        private val questionnaireID: String? = null,

        private val hostHardwareLockInfo: HostHardwareLockCapabilities? = null,

        private val insideLED: Boolean? = null,

        private val hasModelNumber: Boolean? = null,

        private val hasSerialNumber: Boolean? = null,

        private val entryCodeSlots: Boolean? = null,

        private val languages: List<String>? = null,

        private val supportsIntegrationMode: Boolean? = null,

        private val supportsRFIDCredential: Boolean? = null,

        private val supportsRFIDLegacy: Boolean? = null,

        private val supportsRFIDOnlyAccess: Boolean? = null,

        private val supportsRFIDWithCode: Boolean? = null,

        private val supportsSecureMode: Boolean? = null,

        private val supportsSecureModeCodeDisable: Boolean? = null,

        private val supportsSecureModeMobileControl: Boolean? = null,

        private val supportsDeliveryMode: Boolean? = null,

        private val supportsSchedulePerUser: Boolean? = null,

        private val pinLength: Int? = null,

        private val supportsLowBatteryAutoUnlock: Boolean? = null,

        private val supportedLockLanguages: List<SupportedLockLanguages>? = null,

        private val supportedPartners: List<String>? = null,

        private val supportsDualLockPrimary: Boolean? = null,

        private val supportsDualLockSecondary: Boolean? = null,

        private val uxCapabilities: LockUxCapabilities? = null,

        private val hasConfigurableTamperNotifications: Boolean? = null,

        private val supportsFaceCredential: Boolean? = null,

        private val supportsFaceOnlyAccess: Boolean? = null,

        private val supportedDoorPositionSensors: List<String>? = null,

        private val supportsShabbatMode: Boolean? = null,

        private val supportsBluetoothMTUExchange: Boolean? = null,

        private val autoclose: List<String>? = null,

        private val autoOpen: Boolean? = null,

        private val doorAjarTiming: DoorAjarTiming? = null,

        private val hasHandlePositionSensor: Boolean? = null,

        private val operates: List<String>? = null
    ) : Capabilities(), Parcelable {

        /**
         * Describe the kinds of special objects contained in this Parcelable
         * instance's marshaled representation. For example, if the object will
         * include a file descriptor in the output of [.writeToParcel],
         * the return value of this method must include the
         * [.CONTENTS_FILE_DESCRIPTOR] bit.
         *
         * @return a bitmask indicating the set of special object types marshalled
         * by the Parcelable.
         */
        override fun describeContents(): Int {
            // Returns 0, declaring no special objects such as file descriptors. If any value
            // written by writeToParcel ever carries one, this must report
            // CONTENTS_FILE_DESCRIPTOR.
            return 0
        }

        /**
         * Flatten this object in to a Parcel.
         *
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written.
         * May be 0 or [.PARCELABLE_WRITE_RETURN_VALUE].
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Parcel carries no field names, so the sequence of writes here is the format.
            // Whatever reads it back must consume the same values in the same order, and
            // inserting, removing or reordering any step shifts every field after it. The order
            // does not follow the constructor; operates, for example, is written near the end.
            // Each nullable scalar is preceded by a presence int: 0 means null and nothing else
            // follows, 1 means the value follows. So type null writes [0], type 0 writes [1, 0]
            // and type 7 writes [1, 7]. The flag is what keeps null apart from 0.
            if (type == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(type)
            }
            // Booleans are written as ints after their presence flag, so the three states take
            // these slots: null → [0], false → [1, 0], true → [1, 1]. A reader that skips the flag
            // ends up one int out of step for every later field.
            if (bluetooth == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (bluetooth) 1 else 0)
            }
            if (concurrentBLE == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(concurrentBLE)
            }
            if (supportsFastBridge == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsFastBridge) 1 else 0)
            }
            if (doorSense == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (doorSense) 1 else 0)
            }
            if (zwave == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (zwave) 1 else 0)
            }
            if (homekit == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (homekit) 1 else 0)
            }
            if (hasSpeaker == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasSpeaker) 1 else 0)
            }
            if (rtc == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (rtc) 1 else 0)
            }
            if (scheduledSmartAlerts == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (scheduledSmartAlerts) 1 else 0)
            }
            if (led == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (led) 1 else 0)
            }
            if (standalone == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (standalone) 1 else 0)
            }
            if (integratedDeadbolt == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (integratedDeadbolt) 1 else 0)
            }
            if (hasIntegratedWiFi == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasIntegratedWiFi) 1 else 0)
            }
            if (hasQRCode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasQRCode) 1 else 0)
            }
            // Lists of named values are written as a presence flag, then the size, then each
            // element's name string. Null gives [0], an empty list gives [1, 0] with no strings,
            // and two entries give [1, 2, name, name]. Only the name is stored, so changing an
            // element's name changes what is written.
            if (autolock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(autolock.size)
                for (capability in autolock) {
                    dest.writeString(capability.name)
                }
            }
            // Unlike the other lists, chipset elements go through writeParcelable, which writes
            // each element's class name before its own data. Each element therefore takes more
            // space, and the reader has to read them back with readParcelable rather than by name.
            if (chipset == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(chipset.size)
                for (chip in chipset) {
                    dest.writeParcelable(chip, flags)
                }
            }
            // Nested objects such as chipSets write their fields inline through their own
            // writeToParcel, after the presence flag and with no class name. The reader has to
            // know the concrete type at this slot. flags are passed through unchanged.
            if (chipSets == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                chipSets.writeToParcel(dest, flags)
            }
            if (hardwareProfiles == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(hardwareProfiles.size)
                for (profile in hardwareProfiles) {
                    dest.writeString(profile.name)
                }
            }
            if (validAccessories == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(validAccessories.size)
                for (profile in validAccessories) {
                    dest.writeString(profile.name)
                }
            }
            if (wifiFrequencies == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(wifiFrequencies.size)
                for (frequency in wifiFrequencies) {
                    dest.writeString(frequency.name)
                }
            }
            // A single named value is stored as its name string behind the presence flag:
            // batteryType null → [0], otherwise [1, name].
            if (batteryType == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeString(batteryType.name)
            }
            if (lockPositionDetection == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeString(lockPositionDetection.name)
            }
            if (calibrationType == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeString(calibrationType.name)
            }
            if (installInstructions == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                installInstructions.writeToParcel(dest, flags)
            }
            if (hostLock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                hostLock.writeToParcel(dest, flags)
            }
            if (supportedProtocols == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(supportedProtocols.size)
                for (protocol in supportedProtocols) {
                    dest.writeString(protocol.name)
                }
            }
            if (hostLockRequiresAuthorization == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hostLockRequiresAuthorization) 1 else 0)
            }
            if (factoryResetRequiresBLEConnection == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (factoryResetRequiresBLEConnection) 1 else 0)
            }
            if (integratedKeypad == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (integratedKeypad) 1 else 0)
            }
            if (autoUnlock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (autoUnlock) 1 else 0)
            }
            // writeStringList encodes null itself as a length of -1, so string lists carry no
            // separate presence int, and an empty list writes length 0. The same holds for volume,
            // supportedModules, languages and the other writeStringList calls below.
            dest.writeStringList(operatingModes)
            if (pinLengthMin == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(pinLengthMin)
            }
            if (pinLengthMax == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(pinLengthMax)
            }
            if (masterPinSlot == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(masterPinSlot)
            }
            if (wrongCode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (wrongCode) 1 else 0)
            }
            if (shutdownTime == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (shutdownTime) 1 else 0)
            }
            dest.writeStringList(volume)
            if (oneTouch == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (oneTouch) 1 else 0)
            }
            dest.writeStringList(supportedModules)
            if (supportsFingerprintCredential == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsFingerprintCredential) 1 else 0)
            }
            if (supportsExternalFingerprintCredential == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsExternalFingerprintCredential) 1 else 0)
            }
            if (supportsFingerprintOnlyAccess == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsFingerprintOnlyAccess) 1 else 0)
            }
            // writeString accepts null directly, so manufacturer has no presence flag. The same
            // goes for questionnaireID and insideDoorPinRegex.
            dest.writeString(manufacturer)
            if (isFirstAugustLock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (isFirstAugustLock) 1 else 0)
            }
            if (hasMagnetometer == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasMagnetometer) 1 else 0)
            }
            dest.writeString(questionnaireID)
            if (hostHardwareLockInfo == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                hostHardwareLockInfo.writeToParcel(dest, flags)
            }
            if (insideLED == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (insideLED) 1 else 0)
            }
            if (hasModelNumber == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasModelNumber) 1 else 0)
            }
            if (hasSerialNumber == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasSerialNumber) 1 else 0)
            }
            if (entryCodeSlots == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (entryCodeSlots) 1 else 0)
            }
            dest.writeStringList(languages)
            if (supportsIntegrationMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsIntegrationMode) 1 else 0)
            }
            if (supportsRFIDCredential == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsRFIDCredential) 1 else 0)
            }
            if (supportsRFIDLegacy == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsRFIDLegacy) 1 else 0)
            }
            if (supportsRFIDOnlyAccess == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsRFIDOnlyAccess) 1 else 0)
            }
            if (supportsRFIDWithCode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsRFIDWithCode) 1 else 0)
            }
            if (supportsSecureMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsSecureMode) 1 else 0)
            }
            if (supportsSecureModeCodeDisable == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsSecureModeCodeDisable) 1 else 0)
            }
            if (supportsSecureModeMobileControl == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsSecureModeMobileControl) 1 else 0)
            }
            if (supportsDeliveryMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsDeliveryMode) 1 else 0)
            }
            if (supportsSchedulePerUser == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsSchedulePerUser) 1 else 0)
            }
            if (pinLength == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(pinLength)
            }
            if (supportsLowBatteryAutoUnlock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsLowBatteryAutoUnlock) 1 else 0)
            }
            // Each language object is written inline with its own writeToParcel after the count,
            // with no per-element marker, so exactly size entries of that type follow.
            // supportedRingtoneVolumes and supportedRingtones below use the same layout.
            if (supportedLockLanguages == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(supportedLockLanguages.size)
                for (lockLanguage in supportedLockLanguages) {
                    lockLanguage.writeToParcel(dest, flags)
                }
            }
            dest.writeStringList(supportedPartners)
            if (supportsDualLockPrimary == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsDualLockPrimary) 1 else 0)
            }
            if (supportsDualLockSecondary == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsDualLockSecondary) 1 else 0)
            }
            if (uxCapabilities == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                uxCapabilities.writeToParcel(dest, flags)
            }
            if (hasConfigurableTamperNotifications == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasConfigurableTamperNotifications) 1 else 0)
            }
            if (supportsFaceCredential == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsFaceCredential) 1 else 0)
            }
            if (supportsFaceOnlyAccess == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsFaceOnlyAccess) 1 else 0)
            }
            dest.writeStringList(supportedDoorPositionSensors)
            if (supportsShabbatMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsShabbatMode) 1 else 0)
            }
            if (supportsBluetoothMTUExchange == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsBluetoothMTUExchange) 1 else 0)
            }
            dest.writeStringList(autoclose)
            if (autoOpen == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (autoOpen) 1 else 0)
            }
            if (doorAjarTiming == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                doorAjarTiming.writeToParcel(dest, flags)
            }
            if (hasHandlePositionSensor == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasHandlePositionSensor) 1 else 0)
            }
            // supportedDots and the fields written after it, except operates, are not constructor
            // properties. That keeps them out of the data class equals, hashCode and copy, but
            // they are still part of the written format.
            dest.writeStringList(supportedDots)
            if (supportsRotation == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsRotation) 1 else 0)
            }
            // supportsInsideDoorPinCredential is non-nullable, so it takes a single int with no
            // presence flag: true → [1], false → [0]. Making it nullable or adding a flag here
            // changes the width of this slot and moves every later field.
            dest.writeInt(if (supportsInsideDoorPinCredential) 1 else 0)
            dest.writeString(insideDoorPinRegex)
            if (supportsAutoUnlockScheduled == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsAutoUnlockScheduled) 1 else 0)
            }
            // operates is written here, between the scheduled auto-unlock flag and the multi-point
            // locking flag, and not at its place in the constructor. Moving this call changes the
            // format.
            dest.writeStringList(operates)
            if (supportsMultiPointLockingNotification == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsMultiPointLockingNotification) 1 else 0)
            }
            if (supportedExtendedFunctions == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                supportedExtendedFunctions.writeToParcel(dest, flags)
            }
            if (matter == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                matter.writeToParcel(dest, flags)
            }
            if (supportedRingtoneVolumes == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(supportedRingtoneVolumes.size)
                for (ringtoneVolume in supportedRingtoneVolumes) {
                    ringtoneVolume.writeToParcel(dest, flags)
                }
            }
            if (supportedRingtones == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(supportedRingtones.size)
                for (ringtone in supportedRingtones) {
                    ringtone.writeToParcel(dest, flags)
                }
            }
            if (supportsManualOperate == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsManualOperate) 1 else 0)
            }
            if (supportsPalmCredential == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsPalmCredential) 1 else 0)
            }
            if (supportsPalmOnlyAccess == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsPalmOnlyAccess) 1 else 0)
            }
            if (wifiSetupMode == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(wifiSetupMode)
            }
            if (supportsVideoStreaming == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsVideoStreaming) 1 else 0)
            }
            if (supportsMotionDetection == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (supportsMotionDetection) 1 else 0)
            }
            if (hasDoorbell == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (hasDoorbell) 1 else 0)
            }
            if (requiresManualLock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (requiresManualLock) 1 else 0)
            }
            // This is the last field written. A new field appended after it leaves the positions
            // of all earlier fields unchanged.
            if (disableExternalOneTouchLock == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (disableExternalOneTouchLock) 1 else 0)
            }
        }
    }
}
