package com.quabevan.ble.connection.supporting

import com.quabevan.model.credentials.Credential

/**
 * Lets callers read the credential from any credential command without checking its class.
 */
interface CredentialProvider {
    val credential: Credential
}
