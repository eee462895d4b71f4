/*
 * Models lock settings as subclasses of a sealed type, each pairing a typed payload with a
 * companion Key that holds the parameter's string name. Every subclass reduces its payload to one
 * Int through value: enum-backed modes use their code, flags go through enabled or intValue, and
 * angles and timings pass through unchanged. Gson binds most classes' single field to the JSON
 * member "value", while AutoLockSettings uses its own deserializer to unpack a packed integer.
 * KEYS gathers the companion keys on first use, and Unknown carries a raw name and integer without
 * a typed wrapper.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.AutoLockType
import com.quabevan.base.device.model.MatterMode
import com.quabevan.base.util.KeepClasses
import com.quabevan.util.intValue
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * Being sealed, every parameter type is declared in this file, so a when over LockParameter can be
 * exhaustive.
 */
sealed class LockParameter : KeepClasses {
    /**
     * The type argument ties each key to the one subclass it names, and param is the string name
     * used for that setting.
     */
    sealed class Key<T : LockParameter>(internal val param: String) :
        TypedParameterKey<T>()

    companion object {

        /**
         * All known [Key] of the lock.
         */
        val KEYS: Set<Key<LockParameter>> by lazy {
            // The cast is unchecked because the reflective lookup cannot carry the generic type;
            // it holds as long as every object it finds is a LockParameter.Key. The lazy delegate
            // defers that lookup until KEYS is first read and then reuses the result.
            @Suppress("UNCHECKED_CAST")
            Key::class.sealedObjectInstances() as Set<Key<LockParameter>>
        }

        /**
         * The alias does not build a CounterclockwiseTargetAngle but a ClockwiseExtentAngle with
         * the same angle, so the value is sent under the "MOTOR_CW_EXTENT" key.
         */
        @Deprecated(
            message = "Legacy alias. Use ClockwiseExtentAngle",
            replaceWith = ReplaceWith("ClockwiseExtentAngle")
        )
        fun CounterclockwiseTargetAngle(angle: Int) = ClockwiseExtentAngle(angle)

        /**
         * Likewise, this builds a CounterclockwiseExtentAngle, sent under "MOTOR_CCW_EXTENT", not
         * a ClockwiseTargetAngle.
         */
        @Deprecated(
            message = "Legacy alias. Use CounterclockwiseExtentAngle",
            replaceWith = ReplaceWith("CounterclockwiseExtentAngle")
        )
        fun ClockwiseTargetAngle(angle: Int) = CounterclockwiseExtentAngle(angle)
    }

    /**
     * The integer form of the setting; each subclass derives it from its own payload rather than
     * storing it.
     */
    internal abstract val value: Int

    data class Orientation(@SerializedName("value") val orientation: LockOrientation) :
        LockParameter() {
        companion object Key : LockParameter.Key<Orientation>("ORIENTATION")

        override val value: Int get() = orientation.code
    }

    data class KpdPinH(@SerializedName("value") val pinH: Int) : LockParameter() {
        companion object Key : LockParameter.Key<KpdPinH>("KPD_PINH")

        override val value: Int get() = pinH
    }

    data class KpdPinL(@SerializedName("value") val pinL: Int) : LockParameter() {
        companion object Key : LockParameter.Key<KpdPinL>("KPD_PINL")

        override val value: Int get() = pinL
    }

    @JsonAdapter(AutoLockSettings.Deserializer::class)
    data class AutoLockSettings internal constructor(
        val autoLockType: AutoLockType,
        val delaySeconds: Int
    ) : LockParameter() {
        /**
         * The constructor is internal, so code outside the module that creates these objects goes
         * through this check. A failed require throws IllegalArgumentException, which also reaches
         * the deserializer through fromValue.
         */
        init {
            if (autoLockType == AutoLockType.Off) {
                require(delaySeconds == 0) { "delaySeconds must be 0 when OFF" }
            } else {
                // The allowed range is 1 to 65534: 0xFFFF itself is excluded, and Timed and
                // Instant delays share the same bounds.
                require(1 <= delaySeconds && delaySeconds < 0xFFFF) {
                    "delaySeconds is out of range"
                }
            }
        }

        /**
         * Packs the type and delay into one Int that fromValue can read back. For example, Instant
         * with 5 gives 5, and Timed with 30 gives (30 shl 16) or 30 = 1966080 + 30 = 1966110, so
         * the delay fills both 16-bit halves.
         */
        override val value
            get() = when (autoLockType) {
                AutoLockType.Off -> 0
                AutoLockType.Instant -> delaySeconds
                AutoLockType.Timed -> (delaySeconds shl 16) or delaySeconds
            }

        object Deserializer : JsonDeserializer<AutoLockSettings> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: Type,
                context: JsonDeserializationContext
            ): AutoLockSettings {
                // The input must be a JSON object with a numeric "value" member; any other shape
                // makes the call fail before fromValue runs.
                return Key.fromValue(json.asJsonObject["value"].asInt)
            }
        }

        companion object Key : LockParameter.Key<AutoLockSettings>("RELOCK_SEC") {
            /**
             * Reverses the packing in value by checking the upper 16 bits.
             */
            internal fun fromValue(value: Int) = when {
                value == 0 -> AutoLockSettings(AutoLockType.Off, 0)
                // A non-zero upper half selects Timed, and the lower half is ignored. For example,
                // 1966110 shr 16 = 30 gives Timed with 30. A value whose upper half is zero, such
                // as 5, falls to Instant with that value.
                value.shr(16) and 0xFFFF > 0 -> AutoLockSettings(
                    AutoLockType.Timed,
                    value.shr(16) and 0xFFFF
                )
                else -> AutoLockSettings(AutoLockType.Instant, value)
            }
        }
    }

    data class LockedAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<LockedAngle>("LOCKED_ANGLE")

        override val value: Int get() = angle
    }

    data class UnlockedAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<UnlockedAngle>("UNLOCKED_ANGLE")

        override val value: Int get() = angle
    }

    data class UnlatchedAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<UnlatchedAngle>("UNLATCHED_ANGLE")

        override val value: Int get() = angle
    }

    data class ZeroReferenceAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<ZeroReferenceAngle>("ZERO_ANGLE_REFERENCE")

        override val value: Int get() = angle
    }

    data class DoorPositionSensor(@SerializedName("value") val mode: DoorPositionSensorMode) :
        LockParameter() {
        companion object Key : LockParameter.Key<DoorPositionSensor>("DPS_SENSOR")

        override val value: Int get() = mode.code
    }

    data class BleInactivityTimeout(@SerializedName("value") val timeout: Int) : LockParameter() {
        companion object Key : LockParameter.Key<BleInactivityTimeout>("BLE_INACTIVITY_TIMEOUT")

        override val value: Int get() = timeout
    }

    /**
     * This class has no value override; it inherits value from LockParameterWithEnabledValue,
     * which is built from enabled, and the other classes that extend that base work the same way.
     */
    data class SoundEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<SoundEnabled>("AUDIO_ENABLED")
    }

    data class LatchPullTime(@SerializedName("value") val pullTimeSeconds: Int) : LockParameter() {
        companion object Key : LockParameter.Key<LatchPullTime>("LATCH_PULL_TIME")

        override val value: Int get() = pullTimeSeconds
    }

    data class HomeKitAdvertising(@SerializedName("value") val mode: HomeKitAdvertisingMode) :
        LockParameter() {
        companion object Key : LockParameter.Key<HomeKitAdvertising>("HOMEKIT_ADVT_ENABLED")

        override val value: Int get() = mode.code
    }

    data class HomeKitPairingState(@SerializedName("value") val paired: Boolean) : LockParameter() {
        companion object Key : LockParameter.Key<HomeKitPairingState>("HOMEKIT_PAIRING_STATE")

        /**
         * Converts the pairing flag through the intValue extension, not through the enabled-based
         * base class used by the other flags.
         */
        override val value: Int get() = paired.intValue
    }

    data class BcmRebootPeriod(@SerializedName("value") val period: Int) : LockParameter() {
        companion object Key : LockParameter.Key<BcmRebootPeriod>("BCM_REBOOT_PERIOD")

        override val value: Int get() = period
    }

    data class OtiTiUpdateCounter(@SerializedName("value") val flag: Int) : LockParameter() {
        companion object Key : LockParameter.Key<OtiTiUpdateCounter>("OTA_TI_UPDATE_COUNTER")

        override val value: Int get() = flag
    }

    data class LatchSupport(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<LatchSupport>("LATCH_SUPPORTED")
    }

    data class ShabbatModeEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<ShabbatModeEnabled>("SHABBAT_MODE_ENABLED")
    }

    data class KeyUnlockEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<KeyUnlockEnabled>("ENABLE_KEY_UNLOCK")
    }

    data class KeyBacklightEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<KeyBacklightEnabled>("ENABLE_KEY_BACKLIGHT")
    }

    data class KeyOneTouchLockEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<KeyOneTouchLockEnabled>("ENABLE_KEY_ONE_TOUCH")
    }

    data class ZWaveEnabled(@SerializedName("value") override val enabled: Boolean) :
        LockParameterWithEnabledValue() {
        companion object Key : LockParameter.Key<ZWaveEnabled>("ZWAVE_ENABLED")
    }

    /**
     * Despite the name, the payload is a MatterMode, and its code is sent, not a boolean.
     */
    data class MatterEnabled(@SerializedName("value") val mode: MatterMode) : LockParameter() {
        companion object Key : LockParameter.Key<MatterEnabled>("MATTER_ENABLED")

        override val value: Int get() = mode.code
    }

    data class ClockwiseStallAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<ClockwiseStallAngle>("STALL_POSITION_CW")

        override val value: Int get() = angle
    }

    data class CounterclockwiseStallAngle(@SerializedName("value") val angle: Int) :
        LockParameter() {
        companion object Key :
            LockParameter.Key<CounterclockwiseStallAngle>("STALL_POSITION_CCW")

        override val value: Int get() = angle
    }

    data class ClockwiseExtentAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<ClockwiseExtentAngle>("MOTOR_CW_EXTENT")

        override val value: Int get() = angle
    }

    data class CounterclockwiseExtentAngle(@SerializedName("value") val angle: Int) :
        LockParameter() {
        companion object Key : LockParameter.Key<CounterclockwiseExtentAngle>("MOTOR_CCW_EXTENT")

        override val value: Int get() = angle
    }

    /**
     * These two target-angle classes remain as their own keys, "TARGET_POSITION_CW" and
     * "TARGET_POSITION_CCW", separate from the deprecated companion functions of the same names.
     */
    data class ClockwiseTargetAngle(@SerializedName("value") val angle: Int) : LockParameter() {
        companion object Key : LockParameter.Key<ClockwiseTargetAngle>("TARGET_POSITION_CW")

        override val value: Int get() = angle
    }

    data class CounterclockwiseTargetAngle(@SerializedName("value") val angle: Int) :
        LockParameter() {
        companion object Key : LockParameter.Key<CounterclockwiseTargetAngle>("TARGET_POSITION_CCW")

        override val value: Int get() = angle
    }

    /**
     * Holds the raw param string with no companion Key, so it does not appear in KEYS. Its value
     * is made public here, whereas the other subclasses keep value internal.
     */
    internal data class Unknown(
        val param: String,
        public override val value: Int
    ) : LockParameter()
}
