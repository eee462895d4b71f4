/*
 * Adapts a UnitySettings.UnitySettingValue to the Parameter<Short> interface so it can be handled
 * like the other lock parameters. The marshalled Int, untyped value and typed Short views are all
 * read from parameterValue.lockCommValue. Every one of their setters throws, so the only way to
 * change what is exchanged with the lock is to assign parameterValue.
 */
package com.quabevan.ble.configurators

import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings

abstract class AbsUnityParameter<T : UnitySettings.UnitySettingValue>(parameterIndex: UnityParameterIndex, parameterValue: T) : Parameter<Short>(parameterIndex.parameterName), UnityParameter<T> {
    override val parameterIndex = parameterIndex
    override var parameterValue = parameterValue

    /**
     * Widens lockCommValue from Short to Int for packet building, so the number itself is
     * unchanged.
     */
    override var marshalledValue: Int?
        get() {
            return parameterValue.lockCommValue.toInt()
        }
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the marshalled value. You must set the 'parameterValue' instead.")
        }
    override var value: Any?
        get() {
            return parameterValue.lockCommValue
        }
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the value. You must set the 'parameterValue' instead.")
        }
    override var realValue: Short?
        get() {
            return parameterValue.lockCommValue
        }
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the real value. You must set the 'parameterValue' instead.")
        }
}
