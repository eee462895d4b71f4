/*
 * Models device settings as one sealed family in which each subclass wraps a typed setting,
 * exposes it as a single byte through value, and carries a companion Key object pairing a one-byte
 * code with a string name. In JSON, each setting is read from or written to a "value" key through
 * its wrapped field, alongside an "error" integer. KEYS collects the Key objects so that callers
 * can look up settings by code or name, and Unknown holds a setting that has no typed subclass.
 */
package com.quabevan.base.device.communication.model

import androidx.annotation.IntRange

import com.quabevan.base.util.KeepClasses
import com.google.gson.annotations.SerializedName

sealed class UnityParameter : KeepClasses {

    /**
     * Byte form of the setting. In the typed subclasses it is a getter with no backing field, so
     * Gson, which works on fields, never serializes it and only the wrapped field appears under
     * "value".
     */
    internal abstract val value: Byte

    /**
     * Enum-backed settings such as this one take their byte from the enum's code rather than from
     * its ordinal, so reordering enum entries does not change the encoding.
     */
    data class SoundVolume(
        @SerializedName("value")
        val volume: UnitySoundVolume,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = volume.code

        /**
         * The supertype is written as UnityParameter.Key to tell it apart from this companion,
         * which is itself named Key; the companion can be reached as SoundVolume, SoundVolume.Key
         * or a UnityParameter.Key<SoundVolume>.
         */
        companion object Key : UnityParameter.Key<SoundVolume>(0x01, "UNITY_AUDIO_VOLUME")
    }

    data class OneTouchLock(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<OneTouchLock>(0x0b, "UNITY_ONE_TOUCH_LOCKING")
    }

    data class DeliveryMode(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<DeliveryMode>(0x20, "UNITY_PARAM_DELIVERY_BOX")
    }

    data class Light(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<Light>(0x24, "UNITY_PARAM_LIGHT")
    }

    data class VacationMode(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<VacationMode>(0x23, "UNITY_PARAM_VACATION_MODE")
    }

    data class Language(
        @SerializedName("value")
        val language: UnityLanguage,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = language.code

        companion object Key : UnityParameter.Key<Language>(0x05, "UNITY_LANGUAGE")
    }

    data class WrongCodeLimit(
        @SerializedName("value")
        @IntRange(from = 3, to = 10)
        val limit: Int,
        val error: Int = 0
    ) : UnityParameter() {
        /**
         * toByte keeps only the low 8 bits, so values within 3..10 map directly to bytes
         * 0x03..0x0A.
         */
        override val value: Byte
            get() = limit.toByte()

        companion object Key : UnityParameter.Key<WrongCodeLimit>(0x04, "UNITY_WRONG_CODE_LIMIT")
    }

    data class Relock(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<Relock>(0x02, "UNITY_RELOCK_ENABLED")
    }

    data class HandingLock(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<HandingLock>(0x22, "UNITY_PARAM_HAND_LOCK")
    }

    data class InsideIndicatorLight(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<InsideIndicatorLight>(0x0D, "UNITY_INSIDE_LED")
    }

    data class ShutdownTime(
        @SerializedName("value")
        @IntRange(from = 10, to = 180)
        val seconds: Int,
        val error: Int = 0
    ) : UnityParameter() {
        /**
         * Values above 127 become negative signed bytes while keeping their bit pattern, e.g. 180
         * gives -76, which is 0xB4.
         */
        override val value: Byte
            get() = seconds.toByte()

        companion object Key : UnityParameter.Key<ShutdownTime>(0x07, "UNITY_SHUTDOWN_TIME")
    }

    data class OperatingMode(
        @SerializedName("value")
        val mode: UnityOperatingMode,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = mode.code

        companion object Key : UnityParameter.Key<OperatingMode>(0x08, "UNITY_OPERATING_MODE")
    }

    data class Ringtone(
        @SerializedName("value")
        @IntRange(from = 1, to = 20)
        val ringtone: Int,
        val error: Int = 0
    ) : UnityParameter() {
        /**
         * Ringtones 1..20 become bytes 0x01..0x14.
         */
        override val value: Byte
            get() = ringtone.toByte()

        companion object Key : UnityParameter.Key<Ringtone>(0x25, "UNITY_PARAM_RINGTONE")
    }

    data class DoorbellVolume(
        @SerializedName("value")
        @IntRange(from = 1, to = 4)
        val volume: Int,
        val error: Int = 0
    ) : UnityParameter() {
        /**
         * Volumes 1..4 become bytes 0x01..0x04.
         */
        override val value: Byte
            get() = volume.toByte()

        companion object Key : UnityParameter.Key<DoorbellVolume>(0x21, "UNITY_PARAM_DOORBELL_VOLUME")
    }

    data class LowBatteryUnlock(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<LowBatteryUnlock>(0x1F, "UNITY_PARAM_LOW_BATTERY_UNLOCK")
    }

    data class OldKeyTag(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<OldKeyTag>(0x1D, "UNITY_PARAM_OLD_KEYTAG")
    }

    data class BlockingUserCodeInSecure(
        @SerializedName("value")
        val enabled: UnitySwitcher,
        val error: Int = 0
    ) : UnityParameter() {
        override val value: Byte
            get() = enabled.code

        companion object Key : UnityParameter.Key<BlockingUserCodeInSecure>(0x1E, "UNITY_PARAM_BLOCKING_USERCODE_IN_SECURE")
    }

    /**
     * Holds a setting with no typed subclass. Unlike the other subclasses, value here is a real
     * constructor field, so it is serialized under "value", and public widens the parent's
     * internal visibility. There is no companion Key, and error has no default.
     */
    data class Unknown(
        val param: String,
        public override val value: Byte,
        val error: Int
    ) : UnityParameter()

    /**
     * Codes in this file are distinct across all 17 companions (0x01 through 0x25, with gaps), so
     * a code found in a message names at most one of these keys.
     */
    sealed class Key<T : UnityParameter>(
        internal val code: Byte,
        internal val param: String
    ) : TypedParameterKey<T>()

    companion object {
        /**
         * Built by lazy on first access and then reused, so the sealedObjectInstances lookup runs
         * only once, under lazy's default synchronization.
         */
        val KEYS: Set<Key<out UnityParameter>> by lazy { Key::class.sealedObjectInstances() }
    }
}
