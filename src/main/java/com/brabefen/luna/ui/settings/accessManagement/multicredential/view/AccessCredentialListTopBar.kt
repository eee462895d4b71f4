package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.Composable
import com.brabefen.luna.model.credential.CredentialType
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/**
 * TopBar implementation for credential list screen
 *
 * @param credentialType credential type
 * @param onBack callback for the back icon
 */
@Composable
fun AccessCredentialListTopBar(credentialType: CredentialType, onBack: () -> Unit) {
    // The title is the credential type's name, and the start icon runs onBack.
    PelneTroTopBar(
        title = credentialNameResource(credentialType),
        icon = Icons.ARROW_LEFT.resId,
        onIconStartClick = onBack
    )
}
