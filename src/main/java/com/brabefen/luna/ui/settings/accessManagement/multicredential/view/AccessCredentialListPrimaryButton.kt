package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Primary button implementation for credential list screen
 *
 * @param credentialType credential type
 * @param enabled whether the button is enabled
 * @param onClick callback on press
 */
@Composable
fun AccessCredentialListPrimaryButton(credentialType: CredentialType, enabled: Boolean, onClick: () -> Unit) {
    // The label embeds the credential type's name. The enabled value is passed through unchanged,
    // so the caller controls the disabled state.
    PelneTroPrimaryButton(
        text = stringResource(R.string.wallet_manage_credentials_action, credentialNameResource(credentialType)),
        enabled = enabled,
        onClick = onClick
    )
}
