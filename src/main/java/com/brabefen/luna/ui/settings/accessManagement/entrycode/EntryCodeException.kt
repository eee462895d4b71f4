package com.brabefen.luna.ui.settings.accessManagement.entrycode

/** Why an entry code could not be read, checked or saved; the screen picks its message from it. */
sealed class EntryCodeException(message: String? = null) : Exception(message) {
    /** The code must be exactly [length] digits long. */
    data class EntryCodeLengthException(val length: Int) : EntryCodeException("the code must have $length digits")

    /** The code must be [min] to [max] digits long. */
    data class EntryCodeScopeLengthException(val min: Int, val max: Int) :
        EntryCodeException("the code must have $min to $max digits")

    /** The cloud gave no code for the user. */
    object EntryCodeGetPinNetworkException : EntryCodeException("no code from the cloud")

    /** The code's state could not be read to enable or disable it; [saveBtnVisible] is the save button's visibility. */
    data class ReactivateDeactivateException(val saveBtnVisible: Int) : EntryCodeException("no code state")

    /** The lock's module enrollment is still pending. */
    object ModuleEnrollPending : EntryCodeException("module enrollment pending")

    /** The lock must be reached over Wi-Fi for this. */
    object WiFiRequired : EntryCodeException("Wi-Fi required")

    /** Another user has this code. */
    object CodeEnteredAlreadyExists : EntryCodeException("code already exists")

    /** Another user, [userName] [userSurname], has the code [pin]. */
    data class EntryCodeAssignedException(val pin: String?, val userName: String, val userSurname: String) :
        EntryCodeException("code assigned to another user")

    /** The code is the keypad's reset code. */
    object EntryCodeIsSameAsKeypadResetCode : EntryCodeException("code is the keypad's reset code")

    /** The cloud did not take the code. */
    object EntryCodeSaveNetworkException : EntryCodeException("code not saved")

    /** The lock could not be reached over Bluetooth. */
    object BluetoothException : EntryCodeException("lock not reached over Bluetooth")
}
