package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.MultiCredentialHelper

/**
 * The name of a multi-credential kind (fingerprint or palm) for count credentials.
 */
@Composable
fun credentialNameResource(credentialType: CredentialType, count: Int = 1): String =
    pluralStringResource(MultiCredentialHelper.getCredentialNameId(credentialType), count)
