/*
 * Decides whether a lock action needs user authentication and reports the outcome through
 * LockActionAuthCallbacks. authenticateLockAction wraps the action in a RemoteOperation and asks
 * the Authenticator whether authentication is required. If it is, or if the check fails with
 * anything other than NotAuthorized, control passes to handleAuthenticationIntent. That function
 * either launches the intent it gets back or asks for an auth-required prompt.
 */
package com.brabefen.luna.system.authentication

import com.brabefen.ble2.LockAction
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.utils.AuResult
import com.quabevan.error.BrabeFenOperationException

fun Authenticator.authenticateLockAction(lockAction: LockAction, authCallbacks: LockActionAuthCallbacks) {

    val operation = AuthenticationOperation.RemoteOperation(lockAction)

    authenticationRequired(
        operation = operation,
        listener = object : Authenticator.AuthenticatorEvents {
            override fun onAuthenticatorSuccess(authenticationRequired: Boolean) {

                if (authenticationRequired) {
                    handleAuthenticationIntent(this@authenticateLockAction, operation, authCallbacks)
                } else {
                    authCallbacks.onAuthenticationNotRequired()
                }
            }

            override fun onAuthenticationFailed(
                operationErrorCode: BrabeFenOperationException.OperationErrorCode
            ) {
                // Branch order matters: NotAuthorized is reported as a failure even when the debug
                // preference is set. Other errors fall back to the authentication intent, unless
                // that preference skips authentication altogether.
                when {
                    operationErrorCode == BrabeFenOperationException.OperationErrorCode.NotAuthorized ->
                        authCallbacks.onAuthenticationFailed(operationErrorCode)
                    !Prefs.getDebugNativeAuthenticationDisabled() ->
                        handleAuthenticationIntent(this@authenticateLockAction, operation, authCallbacks)
                    else -> authCallbacks.onAuthenticationNotRequired() // escape from authentication
                }
            }
        }
    )
}

fun handleAuthenticationIntent(
    authenticator: Authenticator,
    operation: AuthenticationOperation,
    authCallbacks: LockActionAuthCallbacks
) {
    // A Failure here means the Authenticator produced no intent to launch, so the caller is told
    // to show the auth-required prompt for the same operation instead.
    when (val result = authenticator.authenticationIntent(operation)) {
        is AuResult.Success -> authCallbacks.onLaunchAuthIntent(result.value)

        is AuResult.Failure -> authCallbacks.onShowAuthRequiredPrompt(operation)
    }
}
