/*
 * Pairs a typed setting value, bounded by UnitySettingValue, with the protocol index identifying
 * it.
 */
package com.quabevan.ble.configurators

import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings

internal interface UnityParameter<PV : UnitySettings.UnitySettingValue> {
  var parameterValue: PV
  val parameterIndex: UnityParameterIndex
}
