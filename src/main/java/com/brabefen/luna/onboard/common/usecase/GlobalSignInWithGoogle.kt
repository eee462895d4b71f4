/*
 * Requests a Google ID token through Credential Manager and reduces the outcome to an AuResult
 * that carries the token string. signIn builds a Google ID option from the server client ID string
 * resource and wraps it in a request. It then suspends in getCredential while the system UI is
 * shown and passes the response to parseCredential. parseCredential accepts only a
 * CustomCredential of the Google ID token type. Passkeys, passwords, other types and unparsable
 * tokens become a Failure holding an Error. User cancellation is reported as
 * LoginGoogleCancellationException, and any other credential exception is returned unchanged.
 */
package com.brabefen.luna.onboard.common.usecase

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.brabefen.luna.R
import com.brabefen.luna.utils.AuResult
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import javax.inject.Inject

/**
 * Holds no state, so each signIn call builds a new request and a new CredentialManager.
 */
class GlobalSignInWithGoogle @Inject constructor(): SignInWithGoogleDelegate {

    /**
     * Handle the result by CredentialManager
     */
    private fun parseCredential(result: GetCredentialResponse): AuResult<String> {
        val credential = result.credential

        return when {
            // Passkey credential
            credential is PublicKeyCredential -> {
                AuResult.Failure(Error("User want to sign in/up with public key credential"))
            }

            // Password credential
            credential is PasswordCredential -> {
                AuResult.Failure(Error("User want to sign in/up with password credential"))
            }

            credential is CustomCredential -> {
                // Only the Google ID token type is parsed; a CustomCredential of any other type
                // yields a Failure here instead of reaching the final else branch.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    // Extract the ID token from the Google credential
                    try {
                        // createFrom reads the token from the credential's data bundle and throws
                        // GoogleIdTokenParsingException when the data is malformed, which is
                        // turned into a Failure rather than thrown to the caller.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        AuResult.Success(googleIdTokenCredential.idToken)
                    } catch (e: GoogleIdTokenParsingException) {
                        AuResult.Failure(Error("Received an invalid google id token response"))
                    }
                } else {
                    AuResult.Failure(Error("User want to sign in/up with custom credential, but Unexpected type of credential"))
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                AuResult.Failure(Error("Unexpected type of credential"))
            }
        }
    }

    /**
     * The context supplies the client ID resource and also hosts the Credential Manager UI.
     */
    override suspend fun signIn(context: Context): AuResult<String> {
        val googleIdOption = GetGoogleIdOption.Builder()
            // Your server's client ID, not your Android client ID.
            .setServerClientId(context.getString(R.string.google_server_client_id))
            // Show all accounts, not only previously authorized ones.
            .setFilterByAuthorizedAccounts(false)
            .build()
        // Create the Credential Manager request
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(context)
        return try {
            // Launch Credential Manager UI
            val result = credentialManager.getCredential(
                context = context,
                request = request
            )

            // Extract credential from the result returned by Credential Manager
            parseCredential(result)
        } catch (e: GetCredentialCancellationException) {
            // This catch must stay ahead of GetCredentialException because cancellation is a
            // subclass of it; in the reverse order this branch could never run. The wrapper
            // receives the exception's cause, not the exception itself.
            AuResult.Failure(LoginGoogleCancellationException("Cancel login to google" , e.cause))
        } catch (e: GetCredentialException) {
            // Any other credential failure is returned as-is, so callers see the library's own
            // exception type.
            AuResult.Failure(e)
        }
    }
}
