package com.brabefen.luna.keypads.keypadScanSetup.views

/** Names of the keypad scanner's route arguments. */
object KeypadScannerRoutes {
    /** The product image of a keypad found registered already; the scanner reads it back as "deviceImageUrl". */
    const val DEVICE_IMAGE_URL = "deviceImageUrl"
}
