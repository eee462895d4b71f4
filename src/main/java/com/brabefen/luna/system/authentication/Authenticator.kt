/*
 * Decides whether a lock operation needs device-credential confirmation and supplies the
 * confirmation intent. authenticationRequired fetches the lock's policy, passes it to
 * evaluateAuthentication, and reports the verdict or an error code to an AuthenticatorEvents
 * listener. authenticationIntent and hasAuthenticationConfigured both check that the device has a
 * secure keyguard, failing with DeviceNotSecure otherwise. The verdict and the keyguard check are
 * separate, so a policy that demands confirmation says nothing about whether the device can show
 * the prompt.
 */
package com.brabefen.luna.system.authentication

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.policies.LockPolicyResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.isNetworkConnected
import com.quabevan.error.BrabeFenOperationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class Authenticator @Inject constructor(
    private val lock: Lock,
    private val apicClient: BrabeFenAPIClientWrapper,
    private val context: Context
) {

    /**
     * Convenience constructor that builds the API client from BrabeFenUtils.getBrabeFenAPI() and
     * uses the application context from Luna.getApp().
     */
    constructor(lock: Lock) : this(
        lock,
        BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI()),
        Luna.getApp().applicationContext
    )

    companion object {
        const val AUTHENTICATION_REQUEST = 2001
        val logger: Logger =
            LoggerFactory.getLogger(Authenticator::class.java)
    }

    /**
     * Callbacks reached from authenticationRequired; the Boolean on success says whether
     * confirmation is needed.
     */
    interface AuthenticatorEvents {
        fun onAuthenticatorSuccess(authenticationRequired: Boolean)
        fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode)
    }

    /**
     * Internal so tests can call evaluation directly with a prepared policy.
     */
    @VisibleForTesting
    internal fun evaluateAuthentication(operation: AuthenticationOperation, lockPolicyResponse: LockPolicyResponse): AuResult<Boolean> {
        return when (operation) {
            is AuthenticationOperation.ViewPins -> {
                // The preference is read on every evaluation, so toggling it takes effect on the
                // next call.
                if (Prefs.getDebugNativeAuthenticationDisabled()) {
                    logger.debug("native authentication is not enabled")
                    AuResult.Success(false)
                } else {
                    if (lockPolicyResponse.hideEntryCodes) {
                        logger.debug("Authentication is required to view pins")
                        AuResult.Success(true)
                    } else {
                        logger.debug("Authentication not required to view pins")
                        AuResult.Success(false)
                    }
                }

            }

            is AuthenticationOperation.RemoteOperation -> {
                // The same debug override as for pins wins over secureRemoteAccess.
                if (Prefs.getDebugNativeAuthenticationDisabled()) {
                    logger.debug("native authentication is not enabled")
                    AuResult.Success(false)
                } else {
                    if (lockPolicyResponse.secureRemoteAccess) {
                        logger.debug("Authentication required for remote operation: " + operation.lockAction)
                        AuResult.Success(true)
                    } else {
                        logger.debug("Authentication not required for remote operation: " + operation.lockAction)
                        AuResult.Success(false)
                    }
                }
            }

            is AuthenticationOperation.ChangeAuthenticationSetting -> {
                AuResult.Failure(IllegalStateException("Operation not yet handled ($operation)"))
            }
        }
    }

    /**
     * Returns the device credential confirmation intent for the operation,
     * or a failure if the device has no secure lock screen
     */
    fun authenticationIntent(operation: AuthenticationOperation): AuResult<Intent> {
        // The intent is built only when the keyguard is secure, with the operation's content
        // string inserted into the description.
        val keyguardManager = context
            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        return if (keyguardManager.isKeyguardSecure) {
            val title = context.getString(R.string.authentication_required)
            val description =
                context.getString(R.string.authentication_required_content, context.getString(operation.content))

            // The intent comes from the deprecated KeyguardManager API, hence the suppression.
            @Suppress("DEPRECATION")
            val intent = keyguardManager.createConfirmDeviceCredentialIntent(title, description)

            AuResult.Success(intent!!)
        } else {
            logger.debug("User does not have Android device authentication")

            AuResult.Failure(AuthenticationError.DeviceNotSecure)
        }
    }

    fun authenticationRequired(
        operation: AuthenticationOperation,
        listener: AuthenticatorEvents
    ) {
        // Each call gets its own Main-dispatcher scope, so the listener callbacks run on the main
        // thread.
        val scope = CoroutineScope(Dispatchers.Main + Job())
        scope.launch {
            // No connection fails fast with UnknownErrorCode before any API call.
            if (!isNetworkConnected(context)) {
                logger.error("Internet connection necessary for authentication")
                listener.onAuthenticationFailed(BrabeFenOperationException.OperationErrorCode.UnknownErrorCode)
                return@launch
            }
            try {
                // The policy is requested for this lock on every call.
                val lockPolicyResponse =
                    apicClient.getLockPolicyResponseCoroutines(lock.getID())
                when (lockPolicyResponse) {
                    is AuResult.Success -> {

                        // An evaluation failure is reported as UnknownErrorCode; a success passes
                        // its Boolean straight to the listener.
                        when (val result =
                            evaluateAuthentication(operation, lockPolicyResponse.value)) {
                            is AuResult.Failure -> {
                                listener.onAuthenticationFailed(BrabeFenOperationException.OperationErrorCode.UnknownErrorCode)
                            }

                            is AuResult.Success -> {
                                if (result.value) {
                                    listener.onAuthenticatorSuccess(true)
                                } else {
                                    listener.onAuthenticatorSuccess(false)
                                }
                            }
                        }

                    }
                    is AuResult.Failure -> {
                        logger.debug("get policy api error due to " + lockPolicyResponse.error.localizedMessage)
                        // Only BrabeFenOperationException carries a specific code. Any other
                        // error becomes UnknownErrorCode.
                        val errorCode = lockPolicyResponse.error.let {
                            if (it is BrabeFenOperationException) {
                                it.errorCode
                            } else {
                                BrabeFenOperationException.OperationErrorCode.UnknownErrorCode
                            }
                        }
                        listener.onAuthenticationFailed(
                            errorCode
                        )
                    }
                }
            } catch (e: Exception) {
                // Thrown errors, as opposed to Failure results, always end as UnknownErrorCode;
                // only the logged message differs for UnknownHostException.
                logger.error("Error Fetching Lock Policy API due to " + e.localizedMessage)
                if (e is UnknownHostException) {
                    logger.error("Internet connection necessary for authentication")
                } else {
                    logger.error("Error Making Lock Operation")
                }
                listener.onAuthenticationFailed(BrabeFenOperationException.OperationErrorCode.UnknownErrorCode)
            } finally {
                // Runs after success, failure or a thrown error alike, ending the per-call scope.
                scope.cancel()
            }
        }
    }

    /**
     * Success is only ever true; an unsecured device yields Failure(DeviceNotSecure) rather than
     * Success(false).
     */
    fun hasAuthenticationConfigured(): AuResult<Boolean> {
        val keyguardManager = context
            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        return if (keyguardManager.isKeyguardSecure) {
            AuResult.Success(true)
        } else {
            logger.debug("User does not have Android device authentication")
            AuResult.Failure(AuthenticationError.DeviceNotSecure)
        }
    }
}
