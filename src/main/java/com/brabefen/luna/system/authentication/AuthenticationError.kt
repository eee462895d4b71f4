package com.brabefen.luna.system.authentication

/** Why the user's device authentication cannot be asked for. */
sealed class AuthenticationError(message: String) : Exception(message) {
    /** The device has no secure lock screen (no PIN, pattern, password or biometrics). */
    data object DeviceNotSecure : AuthenticationError("The device has no secure lock screen")
}
