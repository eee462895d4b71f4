/*
 * Stand-in for Google's account sign-in on the phone (the credential service the phone's Credential Manager asks for a
 * Google ID token: an outside service, which is not rebuilt). Asked for a Google ID token, it answers for the Google
 * account the phone holds (the AccountManager's first account of type com.google) with an ID token made from that
 * account's email (PartnerSignInStandIn); with no such account, or for any other credential, it answers that there is
 * none; when the user dismisses its account picker (dismissPicker), that the sign-in was cancelled. It makes, stores
 * and clears no credentials. In the tests it sits behind Robolectric's Credential Manager
 * (src/test/.../standin/GoogleSignInLink).
 */
package com.brabefen.luna.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public final class GoogleSignInStandIn {

    /** The user dismisses the account picker of the next request, which is then answered as cancelled. */
    public static volatile boolean dismissPicker;

    private final Context context;

    public GoogleSignInStandIn(Context context) {
        this.context = context;
    }

    /** The answer to the Credential Manager's request: a Google ID token for the phone's Google account. */
    public GetCredentialResponse getCredential(GetCredentialRequest request) throws GetCredentialException {
        boolean asksGoogle = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            asksGoogle |= GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType());
        }
        if (dismissPicker) {
            dismissPicker = false;
            throw new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user dismissed the account picker");
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (!asksGoogle || accounts.length == 0) {
            throw new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this phone");
        }
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(accounts[0].name)
                .setIdToken(PartnerSignInStandIn.googleIdToken(accounts[0].name))
                .build();
        return new GetCredentialResponse(new Credential(credential.getType(), credential.getData()));
    }
}
