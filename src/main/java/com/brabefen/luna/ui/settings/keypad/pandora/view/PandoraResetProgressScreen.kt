/*
 * Shows a progress spinner while a keypad factory reset runs, then leaves this screen based on the
 * result the view model publishes. The view state flow is collected as Compose state, and a keyed
 * effect reacts to each new result. A success is mapped to the enter-code or success route, and a
 * failure is logged before popping back to the keypad reset screen. Results that are neither
 * success nor failure cause no navigation, so the spinner stays visible.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraResetViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("PandoraResetProgressScreen")

@Composable
fun PandoraResetProgressScreen(
    model: PandoraResetViewModel = viewModel(),
    controller: NavController = rememberNavController(),
) {
    val viewState = model.viewState.collectAsState()

    // Keyed on the current result, so the effect restarts and navigates once each time the view
    // model emits a different result.
    LaunchedEffect(key1 = viewState.unwrapResult()) {
        if (viewState.unwrapResult() is ViewModelResult.Success) {
            // The `is` check above only tests the outer class, so the generic argument here comes
            // from the declared type of the collected state.
            val success = viewState.unwrapResult() as ViewModelResult.Success<PandoraResetViewModel.ViewState>
            controller.navigateOnViewState(success)
        } else if (viewState.unwrapResult() is ViewModelResult.Failure) {
            // Popping with inclusive set to false removes every destination above RESET_KEYPAD but
            // keeps that screen itself on the stack.
            logger.error("Error during factory reset ${viewState.unwrapResult().tag}")
            // Return to the keypad reset screen
            controller.popBackStack("RESET_KEYPAD", false)
        }
    }

    // Back navigation does nothing while the reset is in progress
    BackHandler { }

    MainTheme {
        ScaffoldWithTopBar(
            topBar = { SettingTopBar() },
            content = { Content(modifier = Modifier.padding(it)) },
        )
    }
}

@Composable
private fun Content(modifier: Modifier = Modifier) {
    ConstraintLayout(modifier = modifier.fillMaxSize()) {
        val (spinner) = createRefs()
        PelneTroProgressSpinner(
            modifier = Modifier.constrainAs(spinner) {
                // Linking all four edges to the parent centers the spinner both horizontally and
                // vertically.
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            },
            labelText = stringResource(id = R.string.pandora_keypad_reset_keypad_progress_message),
        )
    }
}

/**
 * Only two view states lead to a route; any other success value is just debug-logged and the
 * screen stays put.
 */
private fun NavController.navigateOnViewState(viewState: ViewModelResult.Success<PandoraResetViewModel.ViewState>) {
    when (viewState.value) {
        PandoraResetViewModel.ViewState.ShowResetCodeScreen -> {
            navigate(route = "RESET_KEYPAD_ENTER_CODE")
        }

        PandoraResetViewModel.ViewState.FactoryResetComplete -> {
            navigate(route = "RESET_KEYPAD_SUCCESS")
        }

        else -> logger.debug("unhandled view state: ${viewState.value}")
    }
}

/**
 * Reading `value` inside composition or the effect gives the latest collected result.
 */
private fun State<ViewModelResult<PandoraResetViewModel.ViewState>>.unwrapResult(): ViewModelResult<PandoraResetViewModel.ViewState> {
    return this.value
}

@Composable
fun SettingTopBar() = PelneTroTopBar(
    title = stringResource(id = R.string.settings_pandora_keypad_reset)
)
