package com.brabefen.luna.system.authentication

import android.content.Intent
import com.quabevan.error.BrabeFenOperationException

/** What a screen does with the outcome of checking whether a lock action needs the user's device authentication. */
interface LockActionAuthCallbacks {
    /** The action may run now. */
    fun onAuthenticationNotRequired()

    fun onAuthenticationFailed(operationErrorCode: BrabeFenOperationException.OperationErrorCode)

    /** The system's confirm-credentials screen to start before the action. */
    fun onLaunchAuthIntent(intent: Intent)

    /** No confirm-credentials screen could be made: tell the user that [operation] needs authentication. */
    fun onShowAuthRequiredPrompt(operation: AuthenticationOperation)
}
