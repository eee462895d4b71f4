package com.brabefen.luna.system.authentication

import androidx.annotation.StringRes
import com.brabefen.ble2.LockAction
import com.brabefen.luna.R

/**
 * content is a string resource naming the operation. Authenticator inserts it into the
 * device-credential prompt's description.
 */
sealed class AuthenticationOperation(@StringRes val content: Int) {
    /** Used when the authentication is for a
     * "lock" operation. Dependent on policy's "secureRemoteAccess" parameter */
    class RemoteOperation(val lockAction: LockAction): AuthenticationOperation(R.string.remote_operation_content)

    /** Used when the operation is to view the entry codes
     * Dependent on policy's "hideEntryCodes" parameter */
    class ViewPins(): AuthenticationOperation(R.string.pin_operation_content)

    /** Used when a change to an operation is changed in the settings, requiring the user to authenticate.
     * Does not require login from the policy.*/
    class ChangeAuthenticationSetting(val authenticationSetting: AuthenticationSetting): AuthenticationOperation(R.string.authentication_change_operation_content) {
        /**
         * Names the setting being changed. Authenticator.evaluateAuthentication always returns a
         * Failure for this operation.
         */
        enum class AuthenticationSetting {
            REMOTE_OPERATION,
            VIEW_PINS,
        }
    }
}
