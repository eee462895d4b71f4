/*
 * Classifies scanned or typed serial numbers by their leading device code, checks their shape
 * against a pattern built from per-type prefix letters, and ends the collecting Activity with a
 * result code. Scanned text is first cleaned by decodeBarcodeValue, then isAValidBarcode checks
 * its form, and getAugDeviceType or getDeviceType map its prefix to a device type. In those when
 * blocks the first matching branch wins, so branch order decides overlapping prefixes. The two
 * compiled patterns are shared object state, built lazily on first use and reused after. Each
 * return helper calls setResult before finish, so the calling screen receives the chosen
 * ResultCode.
 */
package com.brabefen.luna.ui.setup.reskin

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.text.TextUtils
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupFlowMetrics
import com.brabefen.luna.commons.barcode.BarcodeScanningProcessor
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import org.slf4j.LoggerFactory
import java.util.regex.Pattern

object SerialNumberCollectorUtil {

    /**
     * Tagged with the simple class name and used only by getDeviceTypePrefix to warn about device
     * types it has no letter for.
     */
    private val logger = LoggerFactory.getLogger(SerialNumberCollectorUtil::class.java.simpleName)

    const val M4_MODULE_PREFIX = "M4"

    /**
     * Both serial-returning helpers store the serial under this key, so the screen reading the
     * result must use the same constant.
     */
    const val EXTRA_SERIAL_NUMBER = "serialNumber"
    const val EXTRA_SETUP_RESOURCES_IDENTIFIER = "SetupResourceIdentifier"
    const val EXTRA_BUNDLE = "Bundle"

    /**
     * getDeviceType returns this sentinel when no prefix matches, keeping null for the case of a
     * null input.
     */
    const val INVALID_AUGUST_DEVICE_TYPE = "INVALID_AUGUST_DEVICE_TYPE"

    /**
     * Codes passed to Activity.setResult. RESULT_OK is -1 and RESULT_CANCELED is 0, and the rest
     * are offsets from 0, so the six values are -1, 0, 1, 2, 3 and 4 and stay distinct.
     */
    enum class ResultCode(val code: Int) {
        // Serial Number has been validated
        SERIAL_NUMBER_VALIDATED(RESULT_OK),

        // Serial Number has not been collected
        SERIAL_NUMBER_NOT_COLLECTED(RESULT_CANCELED),

        // Serial Number collection has been canceled
        SERIAL_NUMBER_COLLECTION_CANCELED(RESULT_CANCELED+1),

        // Device has not been selected
        DEVICE_NOT_SELECTED(RESULT_CANCELED+2),


        /**
         * Value 3, set by returnDeviceSelectionCanceledAndFinish.
         */
        DEVICE_NOT_SELECTED_CANCELED(RESULT_CANCELED+3),


        /**
         * Value 4, set by returnDeviceSelectionQuit.
         */
        DEVICE_NOT_SELECTED_QUIT(RESULT_CANCELED+4),
    }

    /**
     * Kotlin's default lazy mode builds the pattern once, on the first read of serialPattern, even
     * if two threads read it at once.
     */
    private val serialPatternLazy = lazy { buildSerialPattern() }

    private val legacySerialPatternLazy = lazy { buildLegacySerialPattern() }

    /**
     * A prefix check against either hub code; unlike most checks below it has no exact
     * universal-id match.
     */
    val String.isAlarmHub: Boolean
        get() = startsWith(DeviceCode.ALARM_HUB_LITE.value) || startsWith(DeviceCode.ALARM_HUB.value)

    /**
     * The two codes are matched as prefixes, while the universal id must equal the whole string,
     * so a universal id followed by more characters is not a keyfob by that branch.
     */
    val String.isKeyfob: Boolean
        get() = startsWith(DeviceCode.KEYFOB.value) || startsWith(DeviceCode.KEYFOB_V2.value) || this == UniversalDeviceId.ALARM_KEYFOB.value

    val String.isIndoorContact: Boolean
        get() = startsWith(DeviceCode.INDOOR_CONTACT.value) || startsWith(DeviceCode.INDOOR_CONTACT_V2.value) || this == UniversalDeviceId.ALARM_CONTACT_INDOOR.value

    val String.isOutdoorContact: Boolean
        get() = startsWith(DeviceCode.OUTDOOR_CONTACT.value) || startsWith(DeviceCode.OUTDOOR_CONTACT_V2.value) || this == UniversalDeviceId.ALARM_CONTACT_OUTDOOR.value

    val String.isKeypad: Boolean
        get() = startsWith(DeviceCode.KEYPAD_ALARM.value) || startsWith(DeviceCode.KEYPAD_ALARM_V2.value) || this == UniversalDeviceId.ALARM_KEYPAD.value

    val String.isIndoorSiren: Boolean
        get() = startsWith(DeviceCode.INTERNAL_SIREN.value) || startsWith(DeviceCode.INTERNAL_SIREN_V2.value) || this == UniversalDeviceId.ALARM_SIREN_INDOOR.value

    val String.isOutdoorSiren: Boolean
        get() = startsWith(DeviceCode.EXTERNAL_SIREN.value) || startsWith(DeviceCode.EXTERNAL_SIREN_V2.value) || this == UniversalDeviceId.ALARM_SIREN_OUTDOOR.value

    val String.isIndoorMotionSensor: Boolean
        get() = startsWith(DeviceCode.INDOOR_PIR_SENSOR.value) || startsWith(DeviceCode.INDOOR_PIR_SENSOR_V2.value) || this == UniversalDeviceId.ALARM_PIR_INDOOR.value

    val String.isOutdoorMotionSensor: Boolean
        get() = startsWith(DeviceCode.OUTDOOR_PIR_SENSOR.value) || startsWith(DeviceCode.OUTDOOR_PIR_SENSOR_V2.value) || this == UniversalDeviceId.ALARM_PIR_OUTDOOR.value

    /**
     * Only one device code plus an exact universal-id match; there is no second code version here.
     */
    val String.isDoorPositionSensor: Boolean
        get() = startsWith(DeviceCode.DOOR_POSITION_SENSOR.value) || this == UniversalDeviceId.RABJERG.value

    val String.isSmokeSensor: Boolean
        get() = startsWith(DeviceCode.SMOKE_SENSOR.value) || startsWith(DeviceCode.SMOKE_SENSOR_V2.value) || this == UniversalDeviceId.ALARM_SMOKE_SENSOR.value

    val String.isShockSensor: Boolean
        get() = startsWith(DeviceCode.SHOCK.value) || startsWith(DeviceCode.SHOCK_V2.value) || this == UniversalDeviceId.ALARM_SHOCK_SENSOR.value

    val String.isPanicButton: Boolean
        get() = startsWith(DeviceCode.PANIC_BUTTON.value) || startsWith(DeviceCode.PANIC_BUTTON_V2.value) || this == UniversalDeviceId.ALARM_RF_BUTTON.value

    /**
     * Prefix-only checks with no universal-id alternative, used for the two keypad families.
     */
    val String.isMercuryKeypad: Boolean
        get() = startsWith(DeviceCode.MERCURY_KEYPAD.value)

    val String.isPandoraKeypad: Boolean
        get() = startsWith(DeviceCode.PANDORA_KEYPAD.value)

    /** The same checks as functions of a serial number that may be absent, as the keypad screens call them. */
    @JvmName("isMercuryKeypadSerial")
    fun isMercuryKeypad(serialNumber: String?): Boolean = serialNumber?.isMercuryKeypad == true

    /**
     * The JvmName keeps this function's JVM signature from clashing with the getter of the
     * isPandoraKeypad extension property, which also compiles to a static-style method taking one
     * String.
     */
    @JvmName("isPandoraKeypadSerial")
    fun isPandoraKeypad(serialNumber: String?): Boolean = serialNumber?.isPandoraKeypad == true

    val String.isM4Module: Boolean
        get() = startsWith(M4_MODULE_PREFIX)

    /*
    * Checks that the given serial number matches the device serial pattern and does not match
    * the legacy product serial pattern.
    * */
    @JvmStatic
    fun isAValidBarcode(serialNo: String): Boolean {
        // Blank input is rejected before any regex runs. matches() needs the whole string to fit,
        // so a valid serial is exactly ten characters: one allowed prefix letter and nine word
        // characters. A serial that also fits the legacy pattern is rejected.
        return when {
            serialNo.isBlank() -> false
            serialPattern.matcher(serialNo).matches() && !legacySerialPattern.matcher(serialNo).matches() -> true
            else -> false
        }
    }

    /*
    * Returns whether or not the provided serialNumber matches both isAValidBarcode and aligns
    * with the provided deviceType.
    * */
    @JvmStatic
    fun isAValidBarcode(serialNo: String, deviceType: AAEDeviceType?): Boolean {
        // With a device type, the serial must pass the shape check and its type lookup must give
        // exactly that type; with null, only the shape check applies.
        return if (deviceType != null) {
            isAValidBarcode(serialNo) && getAugDeviceType(serialNo).valueOrNull() == deviceType
        } else {
            isAValidBarcode(serialNo)
        }
    }

    /**
     * Strips spaces, decodes matter barcodes and extracts the value following "AUG:" up to any "$".
     */
    @JvmStatic
    fun decodeBarcodeValue(codeValue: String): String {
        // String.replace with a String argument replaces literal text, so only plain spaces are
        // removed, not tabs or newlines.
        val whiteSpaceRegex = " "
        val augCodeSeparator = "AUG:"
        val augInfoSeparator = "$"

        //remove space from the code value.
        val sanitizedCode = codeValue.replace(whiteSpaceRegex, "")

        // Include AAE matter codes
        if (SerialNumberMatterUtil.isMatterBarcode(sanitizedCode)) {
            return SerialNumberMatterUtil.decodeMatterBarcode(sanitizedCode)
        }

        //cleanup the code
        var normalizedValue = sanitizedCode
        // Example: "AUG:K123 456$x" becomes "AUG:K123456$x"; the marker is at 0 and the dollar at
        // 11.
        var codeStartIndex = sanitizedCode.indexOf(augCodeSeparator)
        val dollarIndex = sanitizedCode.indexOf(augInfoSeparator)
        if (dollarIndex != -1) {
            //drop the extra info, which is separated by $ sign
            normalizedValue = sanitizedCode.substring(0, dollarIndex)
            // The marker index is recomputed on the truncated text, because a marker that sat
            // after the dollar is gone and must give -1.
            codeStartIndex = normalizedValue.indexOf(augCodeSeparator)
        }
        // Without a marker the text is returned as is, after space removal and any dollar
        // truncation; the example continues from "AUG:K123456".
        if (!TextUtils.isEmpty(normalizedValue) && codeStartIndex > -1) {
            // Skips the four characters of augCodeSeparator, so changing that separator needs this
            // count changed too; the example yields "K123456".
            codeStartIndex += 4 //length of AUG:
            normalizedValue = normalizedValue.substring(codeStartIndex)
        }
        return normalizedValue
    }

    /**
     * A null serial gives null. Lock-family codes win first, and every alarm device, contacts and
     * sensors included, reports as the alarm hub server string. Only the window actuator hub code
     * is recognized here, and anything unmatched gives INVALID_AUGUST_DEVICE_TYPE.
     */
    fun getDeviceType(serialNumber: String?): String? {
        if (serialNumber == null) {
            return null
        }

        val type = if (isEntryFromLockSetup(serialNumber)) {
            AAEDeviceType.toServerString(AAEDeviceType.LOCK)
        } else {
            when {
                isEntryFromAlarmDevicesSetup(serialNumber) -> AAEDeviceType.toServerString(AAEDeviceType.ALARM_HUB)
                serialNumber.startsWith(DeviceCode.BRIDGE.value) -> AAEDeviceType.toServerString(AAEDeviceType.BRIDGE)
                serialNumber.startsWith(DeviceCode.KEYPAD.value) -> AAEDeviceType.toServerString(AAEDeviceType.KEYPAD)
                serialNumber.startsWith(DeviceCode.CHIME.value) -> AAEDeviceType.toServerString(AAEDeviceType.CHIME)
                serialNumber.startsWith(DeviceCode.KEYPAD.value) -> AAEDeviceType.toServerString(AAEDeviceType.KEYPAD)
                serialNumber.startsWith(DeviceCode.MATRIX_MODULE.value) -> AAEDeviceType.toServerString(AAEDeviceType.MATRIX_MODULE)
                serialNumber.startsWith(DeviceCode.DOORBELL.value) -> AAEDeviceType.toServerString(AAEDeviceType.DOORBELL)
                serialNumber.startsWith(DeviceCode.EAGLE_INDOOR.value) -> AAEDeviceType.toServerString(AAEDeviceType.DOORBELL)
                serialNumber.startsWith(DeviceCode.EAGLE_OUTDOOR.value) -> AAEDeviceType.toServerString(AAEDeviceType.DOORBELL)
                serialNumber.startsWith(DeviceCode.EAGLE_DOORBELL.value) -> AAEDeviceType.toServerString(AAEDeviceType.DOORBELL)
                serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_HUB.value) -> AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)
                else -> INVALID_AUGUST_DEVICE_TYPE
            } ?: INVALID_AUGUST_DEVICE_TYPE
        }

        return type
    }

    /**
     * Unlike getDeviceType, this gives each alarm device its own type and tells apart the three
     * window actuator codes. They are checked before the lock family, and the lock family before
     * alarm devices, so the earliest matching branch decides.
     */
    fun getAugDeviceType(serialNumber: String): AuResult<AAEDeviceType> {
        val deviceType = when {
            serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_HUB.value) -> AAEDeviceType.WINDOW_ACTUATOR_HUB
            serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_ACTUATOR.value) -> AAEDeviceType.WINDOW_ACTUATOR_WA
            serialNumber.startsWith(DeviceCode.WINDOW_ACTUATOR_REMOTE.value) -> AAEDeviceType.WINDOW_ACTUATOR_REMOTE
            // isEntryFromLockSetup includes the door position sensor code, so such serials resolve
            // to LOCK here and this function never returns DOOR_POSITION_SENSOR.
            isEntryFromLockSetup(serialNumber) -> AAEDeviceType.LOCK
            serialNumber.isAlarmHub -> AAEDeviceType.ALARM_HUB
            serialNumber.isKeyfob -> AAEDeviceType.KEYFOB
            serialNumber.isIndoorContact -> AAEDeviceType.INDOOR_CONTACT
            serialNumber.isOutdoorContact -> AAEDeviceType.OUTDOOR_CONTACT
            serialNumber.isShockSensor -> AAEDeviceType.BREAK_IN_SENSOR
            serialNumber.isKeypad -> AAEDeviceType.ALARM_KEYPAD
            serialNumber.isIndoorMotionSensor -> AAEDeviceType.ALARM_PIR_INDOOR
            serialNumber.isOutdoorMotionSensor -> AAEDeviceType.ALARM_PIR_OUTDOOR
            serialNumber.isIndoorSiren -> AAEDeviceType.INTERNAL_SIREN
            serialNumber.isOutdoorSiren -> AAEDeviceType.EXTERNAL_SIREN
            serialNumber.isSmokeSensor -> AAEDeviceType.SMOKE_SENSOR
            serialNumber.isPanicButton -> AAEDeviceType.BUTTON
            serialNumber.startsWith(DeviceCode.BRIDGE.value) -> AAEDeviceType.BRIDGE
            serialNumber.startsWith(DeviceCode.KEYPAD.value) -> AAEDeviceType.KEYPAD
            serialNumber.startsWith(DeviceCode.CHIME.value) -> AAEDeviceType.CHIME
            serialNumber.startsWith(DeviceCode.KEYPAD.value) -> AAEDeviceType.KEYPAD
            serialNumber.startsWith(DeviceCode.MATRIX_MODULE.value) -> AAEDeviceType.MATRIX_MODULE
            serialNumber.startsWith(DeviceCode.DOORBELL.value) -> AAEDeviceType.DOORBELL
            serialNumber.startsWith(DeviceCode.EAGLE_INDOOR.value) -> AAEDeviceType.DOORBELL
            serialNumber.startsWith(DeviceCode.EAGLE_OUTDOOR.value) -> AAEDeviceType.DOORBELL
            serialNumber.startsWith(DeviceCode.EAGLE_DOORBELL.value) -> AAEDeviceType.DOORBELL
            else -> null
        }

        // A match is wrapped as Success; no match becomes a Failure carrying an
        // IllegalArgumentException.
        return deviceType?.let {
            AuResult.Success(it)
        } ?: AuResult.Failure(IllegalArgumentException("Invalid Setup Device"))
    }

    /**
     * Each letter becomes part of the character class for a serial's first character; LOCK adds
     * six letters. Types not listed log a warning, once per build of the pattern, since the
     * pattern is lazy.
     */
    private fun AAEDeviceType.getDeviceTypePrefix() = when (this) {
        AAEDeviceType.LOCK -> "LMQBSY"
        AAEDeviceType.DOORBELL -> "D"
        AAEDeviceType.KEYPAD -> "K"
        AAEDeviceType.BRIDGE -> "C"
        AAEDeviceType.CHIME -> "W"
        AAEDeviceType.ALARM_HUB -> "H"
        AAEDeviceType.ALARM_KEYPAD -> "P"
        AAEDeviceType.EXTERNAL_SIREN -> "E"
        AAEDeviceType.INTERNAL_SIREN -> "I"
        AAEDeviceType.SMOKE_SENSOR -> "Z"
        AAEDeviceType.BREAK_IN_SENSOR -> "V"
        AAEDeviceType.BUTTON -> "N"
        AAEDeviceType.INDOOR_CONTACT -> "O"
        AAEDeviceType.OUTDOOR_CONTACT -> "R"
        AAEDeviceType.KEYFOB -> "F"
        AAEDeviceType.ALARM_PIR_INDOOR -> "T"
        AAEDeviceType.ALARM_PIR_OUTDOOR -> "G"
        AAEDeviceType.DOOR_POSITION_SENSOR -> "X"
        else -> "".also { logger.warn("Device Type {} not handled", this) }
    }

    /**
     * True only when the serial resolves to a type found in deviceTypes; an empty list or an
     * unknown serial gives false.
     */
    fun String.isMatchDeviceTypes(deviceTypes: List<AAEDeviceType>): Boolean {
        val serialNumberDeviceType: AAEDeviceType? = getAugDeviceType(this).valueOrNull()
        return serialNumberDeviceType?.let(deviceTypes::contains) ?: false
    }

    /**
     * setResult must come before finish, or the result is not delivered to the caller.
     */
    fun returnSerialNumberAndFinish(activity: Activity, serialNumber: String) {
        val resultIntent = Intent().putExtra(EXTRA_SERIAL_NUMBER, serialNumber)

        activity.setResult(ResultCode.SERIAL_NUMBER_VALIDATED.code, resultIntent)
        activity.finish()
    }

    fun returnSerialAndSetupResourcesAndFinish(
        activity: Activity,
        serialNumber: String,
        setupResourcesResponse: SetupResourcesResponse?
    ) {
        // Same as returnSerialNumberAndFinish, plus the setup resources response, which may be
        // null, under its own key.
        val resultIntent =
            Intent().putExtra(EXTRA_SERIAL_NUMBER, serialNumber)
                .putExtra(EXTRA_SETUP_RESOURCES_IDENTIFIER, setupResourcesResponse)

        activity.setResult(ResultCode.SERIAL_NUMBER_VALIDATED.code, resultIntent)
        activity.finish()
    }

    /**
     * True only for lock-family, keypad and matrix-module codes; alarm, chime, bridge and doorbell
     * serials give false.
     */
    fun supportsSerialNumberValidation(serialNumber: String): Boolean =
        isEntryFromLockSetup(serialNumber) ||
                serialNumber.startsWith(DeviceCode.KEYPAD.value) ||
                serialNumber.startsWith(DeviceCode.MATRIX_MODULE.value)

    fun supportsMatrixModule(serialNumber: String): Boolean =
        serialNumber.startsWith(DeviceCode.MATRIX_MODULE.value)

    /**
     * Any one of the lock-family prefixes is enough, including delivery box, safe and door
     * position sensor codes.
     */
    @JvmStatic
    fun isEntryFromLockSetup(serialNum: String): Boolean =
        serialNum.startsWith(DeviceCode.LOCK.value) ||
                serialNum.startsWith(DeviceCode.SUPPORTED_MODULE.value) || serialNum.startsWith(DeviceCode.CABINATE_LOCK.value) ||
                serialNum.startsWith(DeviceCode.DELIVERY_BOX.value) || serialNum.startsWith(DeviceCode.SMART_SAFE.value) ||
                serialNum.startsWith(DeviceCode.SAHARA.value) || serialNum.startsWith(DeviceCode.KALAHARI.value) ||
                serialNum.startsWith(DeviceCode.DOOR_POSITION_SENSOR.value)

    /**
     * True when any alarm device check matches, as a prefix or as an exact universal id.
     */
    @JvmStatic
    fun isEntryFromAlarmDevicesSetup(serialNumber: String): Boolean =
        serialNumber.isAlarmHub || serialNumber.isIndoorContact || serialNumber.isOutdoorContact || serialNumber.isShockSensor || serialNumber.isKeyfob || serialNumber.isKeypad || serialNumber.isIndoorMotionSensor || serialNumber.isOutdoorMotionSensor || serialNumber.isIndoorSiren || serialNumber.isOutdoorSiren || serialNumber.isSmokeSensor || serialNumber.isPanicButton

    /**
     * The prefix letters of every device type are joined in enum order into one character class,
     * then followed by nine word characters (letters, digits or underscore). Repeated letters in
     * the class do no harm.
     */
    private fun buildSerialPattern(): Pattern {
        val crux = AAEDeviceType.values()
            .joinToString(separator = "") { it.getDeviceTypePrefix() }
        return Pattern.compile("^[$crux]\\w{9}")
    }

    private fun buildLegacySerialPattern(): Pattern {
        // Compiled from the barcode processor's legacy regex constant, so both parts of the app
        // share one definition.
        return Pattern.compile(BarcodeScanningProcessor.LEGACY_PRODUCT_SERIAL_REGEX)
    }

    /**
     * Reading either getter for the first time triggers its lazy build; later reads reuse the
     * compiled Pattern.
     */
    internal val serialPattern: Pattern
        get() = serialPatternLazy.value

    internal val legacySerialPattern: Pattern
        get() = legacySerialPatternLazy.value


    /**
     * Wraps the serial, which may be null, as hubEa in a CapabilitiesInput and forwards it with
     * the event type to the setup flow metrics.
     */
    fun logPandoraQRCodeKibanaMetrics(eventType: PandoraSetupEventType, serialNumber: String?) {
        val capabilitiesInput = CapabilitiesInput(hubEa = serialNumber)

        PandoraSetupFlowMetrics.pandoraSetupFlowMetrics(
                eventType,
                capabilitiesInput
        )
    }

    /**
     * This helper and the four below it set a code with no Intent, so the caller gets the code
     * alone with no data.
     */
    fun returnDeviceNotSelectedAndFinish(activity: Activity) {
        activity.setResult(ResultCode.DEVICE_NOT_SELECTED.code)
        activity.finish()
    }

    fun returnDeviceSelectionQuit(activity: Activity) {
        activity.setResult(ResultCode.DEVICE_NOT_SELECTED_QUIT.code)
        activity.finish()
    }

    /**
     * Sends 0, the same value as RESULT_CANCELED, so a caller cannot tell it apart from a plain
     * back-out.
     */
    fun returnSerialNumberNotCollectedAndFinish(activity: Activity) {
        activity.setResult(ResultCode.SERIAL_NUMBER_NOT_COLLECTED.code)
        activity.finish()
    }

    /**
     * Sends 1, which marks a deliberate cancel.
     */
    fun returnSerialNumberCollectionCanceledAndFinish(activity: Activity) {
        activity.setResult(ResultCode.SERIAL_NUMBER_COLLECTION_CANCELED.code)
        activity.finish()
    }

    /**
     * Sends 3; returnDeviceNotSelectedAndFinish sends 2 and returnDeviceSelectionQuit sends 4.
     */
    fun returnDeviceSelectionCanceledAndFinish(activity: Activity) {
        activity.setResult(ResultCode.DEVICE_NOT_SELECTED_CANCELED.code)
        activity.finish()
    }
}
