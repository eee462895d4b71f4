/*
 * Lays out the Pandora settings screen once its setup response is available. It builds a Material
 * Scaffold with the shared settings top bar, and its content slot passes every other input on
 * unchanged to PandoraSettingsBody. The four MutableState holders are passed as references, so
 * writes made inside the body update state the caller owns. onBack goes only to the top bar, never
 * to the body.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraSettingsState
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraSettingsViewModel

/**
 * Holds no state of its own. The retry callback, the launchers and the state holders are not read
 * here and are forwarded only to the body.
 */
@Composable
fun ContentScaffold(
    onBack: () -> Unit,
    viewModel: PandoraSettingsViewModel,
    navController: NavController,
    retry: () -> Unit,
    context: Context,
    text: String,
    response: SetupResourcesResponse,
    firmwareUpdateLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    troubleshootingLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    state: MutableState<PandoraSettingsState>,
    toggleState: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    showSnackBar: MutableState<Boolean>
) {
    // Arguments are positional and must follow PandoraSettingsBody's parameter order;
    // firmwareUpdateLauncher/troubleshootingLauncher and the three Boolean states share types, so a swap still compiles.
    Scaffold(
        topBar = {
            SettingsTopBar(onBack)
        },
        content = {
            PandoraSettingsBody(
                viewModel,
                navController,
                retry,
                context,
                text,
                response,
                firmwareUpdateLauncher,
                troubleshootingLauncher,
                state,
                toggleState,
                showDialog,
                showSnackBar
            )
        }
    )
}
