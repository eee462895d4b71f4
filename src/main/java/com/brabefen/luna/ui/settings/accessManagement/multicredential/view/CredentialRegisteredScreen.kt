/*
 * Shows the finished registration of one credential kind: the kind's icon and a title naming it,
 * with a Done button at the bottom that hands control to onAddCredential.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.MultiCredentialHelper
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

/** The end of a registration: the credential is on the lock; the button goes on to the user's credentials of that kind. */
@Composable
fun CredentialRegisteredScreen(credentialType: CredentialType, onAddCredential: () -> Unit) {
    MainTheme {
        Column(Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary), horizontalAlignment = Alignment.CenterHorizontally) {
            // weight(1f) gives this column all the height the dock leaves, which keeps the Done
            // button at the bottom of the screen.
            Column(Modifier.weight(1f).padding(MainTheme.dimens.spacing16), horizontalAlignment = Alignment.CenterHorizontally) {
                PelneTroIcon(icon = MultiCredentialHelper.getCredentialIcon(credentialType), color = MainTheme.colors.contentPrimary)
                // The title names the kind in its singular form, the default count of
                // credentialNameResource.
                PelneTroHeaderMediumText(
                    text = stringResource(R.string.multi_cred_registered_title, credentialNameResource(credentialType)),
                    textAlign = TextAlign.Center
                )
            }
            PelneTroButtonDock {
                // Done only calls onAddCredential; the screen moves nowhere by itself.
                PelneTroPrimaryButton(text = stringResource(R.string.generic_done), onClick = onAddCredential)
            }
        }
    }
}
