/*
 * Defines the settings parameters as a sealed hierarchy, where each parameter carries a name, a
 * loosely typed value, an Int marshalled form and a typed real value. allParameters builds a fresh
 * array holding one default instance of each of the 13 subclasses. Most subclasses only fix a name
 * and an optional starting value on top of OptionalIntParameter or OptionalBooleanParameter.
 * GNPVolume instead derives its real and marshalled values from a stored volume enum and refuses
 * direct writes to them. The two extension functions at the end build the text that toString
 * returns.
 */
package com.quabevan.ble.configurators

import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings

sealed class Parameter<T>(val name: String, public open var realValue: T? = null) {
    abstract var value: Any?
    abstract var marshalledValue: Int?

    companion object Factory {
        // Each call constructs new objects, so changing a parameter in one returned array does not
        // change any other array. Every entry uses its default constructor arguments, so
        // GNPVolume, for example, starts at SILENT.
        fun allParameters(): Array<Parameter<*>> = arrayOf(
                    AutoLockTime(),
                    Orientation(),
                    SoundEnabled(),
                    DoorSense(),
                    DoorAjarAlertTime(),
                    ClockwiseStallAngle(),
                    CounterClockwiseStallAngle(),
                    ClockwiseTargetAngle(),
                    CounterClockwiseTargetAngle(),
                    LatchPullTime(),
                    LatchSupport(),
                    UnlatchedAngle(),
                    GNPVolume())

        // This is the name passed to DoorAjarAlertTime, and unlike the other names it is exposed
        // as a constant.
        const val PARAM_DOOR_AJAR_ALERT_SEC = "doorStateOpenTimeout"
    }

    /**
     * Subclasses inherit this brace-wrapped form, and GNPVolume overrides it to append its index
     * and volume.
     */
    public override fun toString(): String {
        return "{${parameterDebugString()}}"
    }

    internal class AutoLockTime : OptionalIntParameter("RELOCK_SEC")

    internal class Orientation : OptionalIntParameter("ORIENTATION")

    internal class SoundEnabled(enabled: Boolean? = null
    ) : OptionalBooleanParameter("AUDIO_ENABLED", enabled)

    internal class DoorSense(enabled: Boolean? = null
    ) : OptionalBooleanParameter("MagCal", enabled)

    internal class DoorAjarAlertTime(timeInSeconds: Int? = null) : OptionalIntParameter(Factory.PARAM_DOOR_AJAR_ALERT_SEC, timeInSeconds)

    internal class ClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CW")

    internal class CounterClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CCW")

    internal class ClockwiseTargetAngle : OptionalIntParameter("TARGET_POSITION_CW")

    internal class CounterClockwiseTargetAngle : OptionalIntParameter("TARGET_POSITION_CCW")

    internal class LatchPullTime(pullTimeSeconds: Int? = null
    ) : OptionalIntParameter("LATCH_PULL_TIME", pullTimeSeconds)

    internal class LatchSupport(isLatchSupported: Boolean? = null
    ) : OptionalBooleanParameter("LATCH_SUPPORTED", isLatchSupported)

    internal class UnlatchedAngle(unlatchedAngle: Int? = null
    ) : OptionalIntParameter("UNLATCHED_ANGLE", unlatchedAngle)

    /**
     * The constructor argument is passed to the base class and also kept in mParameterValue, which
     * all the overridden getters below read.
     */
    internal class GNPVolume(private var mParameterValue: UnitySettings.UnityVolume = UnitySettings.UnityVolume.SILENT) : AbsUnityParameter<UnitySettings.UnityVolume>(UnityParameterIndex.VOLUME, mParameterValue), UnityParameter<UnitySettings.UnityVolume> {
        override var parameterValue: UnitySettings.UnityVolume
            get() = mParameterValue
            set(value) {
                mParameterValue = value
            }

        override val parameterIndex: UnityParameterIndex
            get() = UnityParameterIndex.VOLUME

        /**
         * This is derived from the enum's lockCommValue, so it cannot drift from parameterValue.
         */
        override var realValue: Short?
            get() = parameterValue.lockCommValue
            set(value) {
                throw UnsupportedOperationException("Cannot set the real value directly. You must set the 'parameterValue' instead.")
            }

        /**
         * Reads go to the base class, while writes accept either a volume enum or a Short
         * converted through UnityVolume.from. Any other type, null included, is ignored without
         * error.
         */
        override var value: Any?
            get() = super.value
            set(value) {
                if (value is UnitySettings.UnityVolume) {
                    parameterValue = value
                } else if (value is Short) {
                    parameterValue = UnitySettings.UnityVolume.from(value)
                }
            }

        /**
         * This is the same lockCommValue as realValue, widened to Int.
         */
        override var marshalledValue: Int?
            get() = mParameterValue.lockCommValue.toInt()
            set(value) {
                throw UnsupportedOperationException("Cannot directly set the marshalledValue. Please use 'parameterValue'")
            }

        override fun toString(): String {
            return "{${parameterDebugString()}, ${unityParameterDebugString()}}"
        }
    }

}

/**
 * It reports the runtime class's simple name rather than the name field, giving for example
 * "name=GNPVolume, value=..., marshalledValue=..., realValue=...".
 */
internal fun Parameter<*>.parameterDebugString(): String {
    val name = this.javaClass.simpleName
    val value = this.value
    val marshalledValue = this.marshalledValue
    val realValue = this.realValue
    return "name=${name}, value=${value}, marshalledValue=${marshalledValue}, realValue=${realValue}"
}

/**
 * This supplies the extra index and setting fields for parameters that also implement
 * UnityParameter.
 */
internal fun UnityParameter<*>.unityParameterDebugString(): String {
    val parameterIndex = this.parameterIndex
    val parameterValue = this.parameterValue
    return "parameterIndex=${parameterIndex}, parameterValue=${parameterValue}"
}
