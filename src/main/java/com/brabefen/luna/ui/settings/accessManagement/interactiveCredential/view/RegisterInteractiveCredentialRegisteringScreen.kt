/*
 * Shows the registering step by wrapping the shared base screen with the logo hidden and a content
 * message chosen by credential type. A local registering flag lives in composition state, and the
 * base screen gets callbacks that set or clear it. Dismissing clears the flag before calling
 * onBackClick.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getRegisteringResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel

@Composable
fun RegisterInteractiveCredentialRegisteringScreen(viewModel: RegisterInteractiveCredentialViewModel,
                                                   onBackClick: () -> Unit = {},
                                                   credentialType: CredentialType) {
    // The flag survives recomposition but starts false again whenever this screen re-enters
    // composition; destructuring yields the current value and its setter.
    val (registering, setRegistering) = remember { mutableStateOf<Boolean>(false) }
    RegisterInteractiveCredentialBaseScreen(
        hideLogo = true,
        isRegistering = registering,
        contentMsg = stringResource(getRegisteringResData(credentialType).contentMsg),
        startRegistering = { setRegistering(true) },
        stopRegistering = { setRegistering(false) },
        dismissRegistering = {setRegistering(false); onBackClick()},
        viewModel = viewModel,
        credentialType = credentialType
    )}
