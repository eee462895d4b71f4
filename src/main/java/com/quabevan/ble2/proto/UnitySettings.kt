/*
 * Keeps a host lock's parameter values as raw integers in one enum-keyed map, with typed getters
 * and setters that all read and write that same map. Volume and operating mode convert through
 * enums whose lockCommValue is the wire number, on/off settings are stored as 1 or 0, and language
 * and ringtone values pass through unchanged. An enum or raw getter answers null for a parameter
 * never set, but an on/off getter answers false, so for those settings absent and off look alike
 * unless [containsIndex] is checked.
 */
package com.quabevan.ble2.proto

import java.util.EnumMap

/**
 * Values of a host lock's parameters, each stored under its [UnityParameterIndex] as the number
 * sent to the lock. Only the parameters that were read or set are present, see [containsIndex].
 */
class UnitySettings {

    /** A parameter value with the number that stands for it on the wire. */
    interface UnitySettingValue {
        /**
         * The setters widen this Short to Int for storage, and the getters narrow the stored Int
         * back to Short before matching it.
         */
        val lockCommValue: Short
    }

    /**
     * The wire numbers run 0, 1, 2 in declaration order, so a stored 1 reads back as LOW.
     */
    enum class UnityVolume(override val lockCommValue: Short) : UnitySettingValue {
        SILENT(0),
        LOW(1),
        HIGH(2);

        companion object {
            /** The volume sent as [value]; an unknown number reads as [SILENT]. */
            @JvmStatic
            fun from(value: Short): UnityVolume = entries.firstOrNull { it.lockCommValue == value } ?: SILENT
        }
    }

    /**
     * The wire numbers run 0, 1, 2 in declaration order, so a stored 2 reads back as PRIVACY.
     */
    enum class UnityOperatingMode(override val lockCommValue: Short) : UnitySettingValue {
        NORMAL(0),
        VACATION(1),
        PRIVACY(2);

        companion object {
            /**
             * Finds the entry by a linear scan of the entries; any number not listed, such as 5,
             * reads as NORMAL.
             */
            @JvmStatic
            fun from(value: Short): UnityOperatingMode = entries.firstOrNull { it.lockCommValue == value } ?: NORMAL
        }
    }

    /**
     * EnumMap iterates in the enum's declaration order, so toString lists parameters in that order
     * whatever order they were set in.
     */
    private val values = EnumMap<UnityParameterIndex, Int>(UnityParameterIndex::class.java)

    fun containsIndex(index: UnityParameterIndex): Boolean = values.containsKey(index)

    /** The raw value of [index], or null when it is not present. */
    fun getValue(index: UnityParameterIndex): Int? = values[index]

    fun setValue(index: UnityParameterIndex, value: Int) {
        values[index] = value
    }

    /**
     * A parameter that is absent reads as off, and any nonzero value reads as on, so a stored 2
     * counts as enabled.
     */
    private fun flag(index: UnityParameterIndex) = values[index]?.let { it != 0 } ?: false

    /**
     * Always writes exactly 1 or 0, so reading the raw value back after this setter gives one of
     * those two numbers.
     */
    private fun setFlag(index: UnityParameterIndex, on: Boolean) = setValue(index, if (on) 1 else 0)

    /**
     * toShort keeps only the low 16 bits, so a stored 65538 becomes 2 and reads as HIGH; null only
     * when the volume was never set.
     */
    fun getVolume(): UnityVolume? = values[UnityParameterIndex.VOLUME]?.let { UnityVolume.from(it.toShort()) }

    fun setVolume(volume: UnityVolume) = setValue(UnityParameterIndex.VOLUME, volume.lockCommValue.toInt())

    /**
     * Answers null when the mode was never set; a set but unlisted number falls back to NORMAL
     * through from.
     */
    fun getOperatingMode(): UnityOperatingMode? =
        values[UnityParameterIndex.OPERATING_MODE]?.let { UnityOperatingMode.from(it.toShort()) }

    fun setOperatingMode(mode: UnityOperatingMode) = setValue(UnityParameterIndex.OPERATING_MODE, mode.lockCommValue.toInt())

    fun getLanguageBleValue(): Int? = values[UnityParameterIndex.LANGUAGE]

    fun setLanguageBleValue(value: Int) = setValue(UnityParameterIndex.LANGUAGE, value)

    val ringtoneBleValue: Int? get() = values[UnityParameterIndex.RINGTONE]

    /**
     * Reads the DOORBELL_VOLUME slot, the same slot that setRingtoneVolume writes.
     */
    val ringtoneVolumeBleValue: Int? get() = values[UnityParameterIndex.DOORBELL_VOLUME]

    fun setRingtone(ringtone: Int) = setValue(UnityParameterIndex.RINGTONE, ringtone)

    fun setRingtoneVolume(volume: Int) = setValue(UnityParameterIndex.DOORBELL_VOLUME, volume)

    fun isIndicatorLightEnabled(): Boolean = flag(UnityParameterIndex.INDICATOR_LIGHT)

    fun setIndicatorLight(on: Boolean) = setFlag(UnityParameterIndex.INDICATOR_LIGHT, on)

    fun isLightOn(): Boolean = flag(UnityParameterIndex.LIGHT)

    fun setLightOn(on: Boolean) = setFlag(UnityParameterIndex.LIGHT, on)

    fun isOneTouchLockEnabled(): Boolean = flag(UnityParameterIndex.ONE_TOUCH_LOCK)

    fun setOneTouchLock(on: Boolean) = setFlag(UnityParameterIndex.ONE_TOUCH_LOCK, on)

    fun isDeliveryBoxModeEnabled(): Boolean = flag(UnityParameterIndex.DELIVERY_MODE)

    fun setDeliveryBoxMode(on: Boolean) = setFlag(UnityParameterIndex.DELIVERY_MODE, on)

    fun isLowBatteryUnlockEnabled(): Boolean = flag(UnityParameterIndex.LOW_BATTERY_UNLOCK)

    fun setLowBatteryUnlock(on: Boolean) = setFlag(UnityParameterIndex.LOW_BATTERY_UNLOCK, on)

    /**
     * Reads BLOCKING_USERCODE_IN_SECURE, the slot that setEntryCodeDisabledInSecureMode writes;
     * absent reads as not disabled.
     */
    fun isEntryCodeDisabled(): Boolean = flag(UnityParameterIndex.BLOCKING_USERCODE_IN_SECURE)

    fun setEntryCodeDisabledInSecureMode(disabled: Boolean) = setFlag(UnityParameterIndex.BLOCKING_USERCODE_IN_SECURE, disabled)

    fun isOldKeyTagEnabled(): Boolean = flag(UnityParameterIndex.OLD_KEYTAG)

    fun setOldKeyTag(on: Boolean) = setFlag(UnityParameterIndex.OLD_KEYTAG, on)

    fun isReLockEnabled(): Boolean = flag(UnityParameterIndex.RELOCK)

    fun setReLock(on: Boolean) = setFlag(UnityParameterIndex.RELOCK, on)

    override fun toString(): String = "UnitySettings($values)"
}
