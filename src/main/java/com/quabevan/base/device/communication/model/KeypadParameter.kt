/*
 * Models keypad settings as a parameter id paired with an integer value, so every subtype reaches
 * the device in the same shape.
 */
package com.quabevan.base.device.communication.model

import com.august.ble2.proto.keypad.KeypadConstants.AkParam

sealed class KeypadParameter(
    internal val param: AkParam,
    internal val value: Int
) {

    /**
     * Booleans become 1 for true and 0 for false, so on/off settings share the integer form.
     */
    constructor(param: AkParam, value: Boolean) : this(param, if (value) 1 else 0)

    data class DoorbellEnabled(val enabled: Boolean) :
        KeypadParameter(AkParam.AK_DOORBELL_ENABLE, enabled)

    data class LedBrightness(val brightness: Int) :
        KeypadParameter(AkParam.AK_LED_BRIGHTNESS, brightness)

    data class AdaptiveBrightness(val enabled: Boolean) :
        KeypadParameter(AkParam.AK_ALS_ENABLE, enabled)

    data class SoundVolume(val volume: Int) :
        KeypadParameter(AkParam.AK_AUDIO_VOLUME, volume)

    companion object {
        internal const val SOUND_ENABLED_VOLUME = 100
    }
}
