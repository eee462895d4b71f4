package com.brabefen.luna.model

/**
 * Which firmware version of [keypad] a keypad update check starts from: the one the cloud has on
 * record ([OnlyServer]), or the one the app holds from the keypad itself over Bluetooth ([OnlyBle]),
 * which the check also reports to the cloud.
 */
sealed class KeypadOTACheckType(val keypad: Keypad) {
    class OnlyServer(keypad: Keypad) : KeypadOTACheckType(keypad)
    class OnlyBle(keypad: Keypad) : KeypadOTACheckType(keypad)
}
