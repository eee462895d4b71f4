/*
 * Holds a keypad's settings as JSON mapped by Gson. Every field is a nullable var that defaults to
 * null, so an instance can start empty and be filled or changed in place. With Gson's default
 * configuration, null fields are left out when serializing, so only the fields that were set
 * appear in the output.
 */
package com.brabefen.luna.settings.keypad.model

import androidx.compose.runtime.internal.StabilityInferred

import com.google.gson.annotations.SerializedName

/**
 * Three properties differ from their JSON keys: enableOneTouchLock maps to oneTouchLock,
 * enableKeypadUnlock to enableKeypad, and isOneTouchLockNotificationEnabled to
 * oneTouchLockNotification.
 */
@StabilityInferred(parameters = 0)
data class KeypadSettings(
    @SerializedName("powerSavingMode")
    var powerSavingMode: Boolean? = null,

    @SerializedName("enableDoorbell")
    var enableDoorbell: Boolean? = null,

    @SerializedName("enableMotionSensor")
    var enableMotionSensor: Boolean? = null,

    @SerializedName("enableNightMode")
    var enableNightMode: Boolean? = null,

    @SerializedName("wakeupDistance")
    var wakeupDistance: Int? = null,

    @SerializedName("keypadBrightness")
    var keypadBrightness: Int? = null,

    @SerializedName("oneTouchLock")
    var enableOneTouchLock: Boolean? = null,

    @SerializedName("enableKeypad")
    var enableKeypadUnlock: Boolean? = null,

    @SerializedName("speakerVolume")
    var speakerVolume: Int? = null,

    @SerializedName("doorbellNotification")
    var doorbellNotification: Boolean? = null,

    @SerializedName("oneTouchLockNotification")
    var isOneTouchLockNotificationEnabled: Boolean? = null,

    @SerializedName("alexaDoorbellNotification")
    var alexaDoorbellNotification: Boolean? = null,

    @SerializedName("googleAssistantDoorbellNotification")
    var googleAssistantDoorbellNotification: Boolean? = null
)
