package com.brabefen.luna.ui.setup.lock.register.view

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** Why a step of the lock's registration failed: the message to show and, where there is one, a help page. */
sealed class RegisterLockError(@StringRes val messageId: Int, val getHelpUrl: String? = null) {

    /** The lock the scan found is not the one whose serial was given (the server refused it). */
    class WrongDeviceFoundError(getHelpUrl: String) :
        RegisterLockError(R.string.enter_serial_modal_validation_did_not_match_device_message, getHelpUrl)

    class ServerError(getHelpUrl: String) : RegisterLockError(R.string.error_something_went_wrong, getHelpUrl)

    class NetworkError : RegisterLockError(R.string.error_network_connection)

    class UnknownError : RegisterLockError(R.string.error_unknown)

    class BluetoothError : RegisterLockError(R.string.generalBluetoothDisabled)

    /** The lock's module is not registered; [failedToRegisterMessage], when given, is shown instead of [messageId]. */
    class ModuleError(
        @StringRes messageId: Int,
        getHelpUrl: String? = null,
        val failedToRegisterMessage: String? = null,
    ) : RegisterLockError(messageId, getHelpUrl)
}
