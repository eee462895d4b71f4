/*
 * Shows the instructions for resetting a Pandora keypad: a body text with the reset code in bold,
 * plus Done and Get Help buttons. The screen also follows the view model's result state. A
 * LaunchedEffect keyed on the current result passes each new Success value to handleViewState.
 * That function either navigates to the reset-success route or starts the help intent carried in
 * the state. The callback handed to BackHandler performs no action.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraResetViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("PandoraResetCodeScreen")


/**
 * # Pandora Reset Code Screen
 *
 * Displays the information for resetting a Pandora Keypad.
 */
@Composable
fun PandoraResetCodeScreen(
    model: PandoraResetViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    onDone: () -> Unit,
    onGetHelp: () -> Unit
) {
    // Read during composition so the non-composable handleViewState can start an activity later
    // without its own access to the composition.
    val context: Context = LocalContext.current
    // Turns the view model's stream into a State, so each new result recomposes the screen and can
    // restart the LaunchedEffect below.
    val state = model.viewState.collectAsState()

    // get annotated string
    val bodyText: AnnotatedString = buildAnnotatedString {
        append(stringResource(id = R.string.to_complete_the_reset_open_the_app_on_your_smartphone_and_enter_the_code))
        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
            // The spaces on both sides keep the bold reset code from running into the sentences
            // before and after it, since append adds no separators.
            append(" ${stringResource(id = R.string.pandora_1_2_reset_x_reset_code, model.resetCode)} ")
        }
        append(stringResource(id = R.string.enter_this_reset_code_to_be_authenticated_for_the_reset))
    }

    // observing any change in result, but not on same values
    LaunchedEffect(key1 = getResult(state)) {
        // only handle success states
        if (getResult(state) is ViewModelResult.Success) {
            // The cast cannot fail here because the branch is entered only after the same result
            // passed the Success check; Loading or error results never reach handleViewState.
            handleViewState(
                controller = controller,
                context = context,
                success = getResult(state) as ViewModelResult.Success<PandoraResetViewModel.ViewState>
            )
        }
    }

    // put any interactions here to avoid unnecessary re-compositions
    val onCancel = remember {
        {
            // No back action is wanted, so pressing back does nothing through this callback.
            // remember keeps one lambda instance across recompositions.
            doNothing()
        }
    }
    BackHandler(onBack = onCancel)

    // display the reset instructions
    DynamicButtonDynamicBodyScreen(
        title = stringResource(id = R.string.reset_doton),
        primaryButtonText = stringResource(id = R.string.done),
        secondaryButtonText = stringResource(id = R.string.to_get_help),
        onPrimaryButton = onDone,
        onSecondaryButton = onGetHelp
    ) {
        // set dimens reference
        val dimens = MainTheme.dimens

        // instructions
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(
                horizontal = dimens.spacing16,
                vertical = dimens.spacing24
            ), text = bodyText
        )
    }
}

// region ViewState


/**
 * _handleViewState_
 *
 * handles a given view state
 *
 * @param success [ViewModelResult.Success]
 */
private fun handleViewState(
    controller: NavController,
    context: Context,
    success: ViewModelResult.Success<PandoraResetViewModel.ViewState>
) {

    // The result is matched by its concrete ViewState subtype, and a smart cast exposes
    // state.intent in the help branch.
    when (val state = success.value) {
        is PandoraResetViewModel.ViewState.FactoryResetComplete -> {
            // navigate to success screen
            controller.navigate(route = "RESET_KEYPAD_SUCCESS")
        }
        is PandoraResetViewModel.ViewState.GetHelpIntent -> {
            // launch intent
            context.startActivity(state.intent)
        }
        else -> {
            // Other Success values only produce a debug log here and do not navigate.
            logger.debug("unhandled view state: ${success.value}")
        }
    }
}


/**
 * _getResult_
 *
 * Determines and returns any api result received.
 *
 * @param state [ViewModelResult]
 */
fun getResult(state: State<ViewModelResult<PandoraResetViewModel.ViewState>>): ViewModelResult<PandoraResetViewModel.ViewState> {
    // Reading value inside composition subscribes the caller to the State, so the LaunchedEffect
    // key changes whenever a non-equal result arrives.
    return state.value
}
// endregion


/**
 * _doNothing_
 *
 * Performs no action.
 */
private fun doNothing() {
    // do nothing
}
