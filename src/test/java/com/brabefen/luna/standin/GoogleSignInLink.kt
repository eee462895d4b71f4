package com.brabefen.luna.standin

import android.content.Context
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * Puts the Google sign-in stand-in behind Robolectric's Credential Manager (the phone's credential service):
 * a request the app makes is answered by [GoogleSignInStandIn]. Used as a shadow: @Config(shadows = [GoogleSignInLink::class]).
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignInLink {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        try {
            val response = GoogleSignInStandIn(context).getCredential(request)
            executor.execute { callback.onResult(response) }
        } catch (e: GetCredentialException) {
            executor.execute { callback.onError(e) }
        }
    }
}
