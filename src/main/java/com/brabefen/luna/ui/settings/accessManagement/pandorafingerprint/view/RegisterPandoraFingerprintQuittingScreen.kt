/*
 * Starts quitting fingerprint registration as soon as the screen enters composition, then calls
 * onQuitFingerprintRegistration once the view model reports that quitting has finished. The quit
 * request runs once in a Unit-keyed effect. A second effect is keyed on the collected view state,
 * so it runs again each time a new state arrives and checks it for completion. The screen draws no
 * content of its own, and the completion check reads only the pandora view state.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels.Register400BioFingerprintViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("RegisterPandoraFingerprintQuittingScreen")

@Composable
fun RegisterPandoraFingerprintQuittingScreen(
    pandoraViewModel: RegisterPandoraFingerprintViewModel? = null,
    bioViewModel: Register400BioFingerprintViewModel? = null,
    onQuitFingerprintRegistration: () -> Unit = { },
    isBioProductType: Boolean = false
) {
    // The state is collected only for non-bio products. For bio products, or when no view model is
    // passed, it stays null and the completion effect below is never set up.
    val pandoraViewState = if (!isBioProductType) pandoraViewModel?.viewState?.collectAsState() else null
    // TODO: Add bio support for quit endpoint.
    val bioViewState = if (isBioProductType) bioViewModel?.viewState?.collectAsState() else null

    // Keyed on Unit, so the quit request is sent once per entry into composition rather than on
    // every recomposition. It runs whenever a pandora view model is given, even if
    // isBioProductType is true.
    LaunchedEffect(Unit) {
        pandoraViewModel?.quittingFingerprintRegistration()
    }

    pandoraViewState?.let {
        // Keyed on the state value, so the effect restarts for each new emission and each Success
        // result is checked for completion.
        LaunchedEffect(pandoraViewState.value) {
            val value = pandoraViewState.value
            if (value is ViewModelResult.Success) {
                onQuitFingerprintRegistration.invokeIfQuitCompleted(value.value)
            } else {
                // Any result that is not a Success is only logged, with no callback and no retry.
                logger.warn("no failure and processing state when quitting registration")
            }
        }
    }

    MainTheme {
    }
}

/**
 * Invokes the receiver lambda only when the state is QuitRegistrationCompleted. Every other
 * Success state is ignored without a log.
 */
private fun (() -> Unit).invokeIfQuitCompleted(state: RegisterPandoraFingerprintViewModel.ViewState) {
    if (state is RegisterPandoraFingerprintViewModel.ViewState.QuitRegistrationCompleted) this()
}
