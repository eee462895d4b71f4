/*
 * Shows the lock-registration progress screen and runs the registration steps held in
 * RegisterLockViewModel, reacting to its view state. While that state flags a module registration,
 * a nested composable starts module registration through its own Hilt-built view model and passes
 * each result back to RegisterLockViewModel. Completion hands the lock id to onCompleted. An error
 * opens an error screen whose primary button exits setup, returns to the start, or retries the
 * current step.
 */
package com.brabefen.luna.ui.setup.lock.register.view

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.core.text.HtmlCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.livedata.observeAsState
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupMetrics.UnityLockRegistrationStatus
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.Transition
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.setup.lock.register.viewModel.RegisterLockViewModel
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegistrationState
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegistrationViewModel
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegistrationViewModelFactory
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.toAnnotatedString

@Composable
fun LockRegisteringScreen(
    registerLockViewModel: RegisterLockViewModel,
    onDismissSetup: () -> Unit,
    onGetHelpPressed: (String) -> Unit,
    onBackToBeginSetup: () -> Unit,
    onCompleted: (lockId: String) -> Unit
) {
    val viewState by registerLockViewModel.viewState.collectAsStateWithLifecycle()
    // Kept apart from viewState.error so the panel can hide at once on a button press, before the
    // view model clears or replaces the error.
    val errorVisible = remember { mutableStateOf(false) }
    val quitDialogVisible = remember { mutableStateOf(false) }

    // Keyed on Unit, so the first step runs once on entering composition; later retries go through
    // the error screen's primary button.
    LaunchedEffect(Unit) {
        registerLockViewModel.performCurrentRegistrationStep()
    }

    ProgressScreen(
        title = stringResource(id = R.string.device_setup_title_registering),
        message = viewState.titleRes?.let { stringResource(id = it) } ?: "",
        productImageUrl = viewState.productImageUrl,
        contentScale = ContentScale.Fit
    )

    // The checker stays composed only while this flag is true; once it turns false, its effect is
    // cancelled.
    if (viewState.isModuleRegistration) {
        CheckingModuleRegistration(
            unityId = viewState.lock.id,
            onResult = { it, status ->
                registerLockViewModel.handleModuleRegistrationResult(it, status)
            }
        )
    }

    // Keyed on isComplete, so onCompleted fires when the flag turns true, not on every
    // recomposition.
    LaunchedEffect(viewState.isComplete) {
        if (viewState.isComplete) {
            onCompleted(viewState.lock.id)
        }
    }

    // Runs again only when the error value changes, so an equal error left in state does not
    // reopen a dismissed panel.
    LaunchedEffect(viewState.error) {
        if (viewState.error != null) {
            errorVisible.value = true
        }
    }

    AnimatedVisibility(
        visible = errorVisible.value,
        enter = Transition.defaultVerticalEnterTransition,
        exit = Transition.defaultVerticalExitTransition,
    ) {
        viewState.error?.let { error ->
            val moduleErrorDetails = (error as? RegisterLockError.ModuleError)?.let {
                val failedToRegisterMessage: String? = it.failedToRegisterMessage
                HtmlCompat.fromHtml(
                    failedToRegisterMessage ?: stringResource(id = it.messageId),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                ).toAnnotatedString()
            }

            val isUnknownError = error is RegisterLockError.UnknownError

            // When annotated details exist, the plain message is empty and annotatedMessage
            // carries the text; the help button shows only for a non-blank getHelpUrl.
            ErrorScreen(
                title = stringResource(id = R.string.error_common_oops),
                message = moduleErrorDetails?.let { "" } ?: stringResource(id = error.messageId),
                annotatedMessage = moduleErrorDetails,

                showCloseIcon = true,
                showSecondaryButton = false,
                showTertiaryButton = !error.getHelpUrl.isNullOrBlank(),
                primaryButtonText = if (isUnknownError) {
                    stringResource(id = R.string.button_try_again)
                } else {
                    stringResource(id = R.string.button_continue)
                },
                tertiaryButtonText = error.getHelpUrl?.let { stringResource(id = R.string.troubleshooting_setup_site) } ?: "",
                onCloseClick = { quitDialogVisible.value = true },
                onPrimaryButtonClick = {
                    errorVisible.value = false

                    when {
                        // An unknown error ends setup, a wrong device goes back to the start, and
                        // any other error reruns the current step.
                        isUnknownError -> {
                            onDismissSetup()
                        }
                        error is RegisterLockError.WrongDeviceFoundError -> {
                            onBackToBeginSetup()
                        }
                        else -> registerLockViewModel.performCurrentRegistrationStep()
                    }
                },
                onTertiaryButton = { onGetHelpPressed(error.getHelpUrl ?: "") }
            )
        } ?: run {
            // The error became null while the panel was visible, so it is hidden and the exit
            // animation plays.
            errorVisible.value = false
        }
    }

    if (quitDialogVisible.value) {
        QuitConfirmationAlertDialog.Compose(
            type = when {
                // Picks the quit wording by whether isRegisterHouseCompleted is already true.
                viewState.isRegisterHouseCompleted -> QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration
                else -> QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration
            },
            onCancel = {
                quitDialogVisible.value = false
            },
            onQuit = onDismissSetup
        )
    }

    // The empty handler consumes back presses, so leaving this screen only goes through the close
    // icon and quit dialog or the callbacks.
    BackHandler {
        // do nothing
    }
}

@Composable
private fun CheckingModuleRegistration(
    unityId: String,
    onResult: (result: AuResult<UnityModuleRegistrationState>, status: UnityLockRegistrationStatus) -> Unit,
) {
    val viewModel: UnityModuleRegistrationViewModel = hiltViewModel { factory: UnityModuleRegistrationViewModelFactory ->
        factory.create(unityId, true)
    }

    // Lets the effect below call the newest onResult lambda without restarting when the caller
    // passes a new one.
    val currOnResult by rememberUpdatedState(onResult)

    // remember keeps beginModuleRegistration from being called again on each recomposition; its
    // LiveData is read as state.
    val moduleRegistrationResult = remember { viewModel.beginModuleRegistration() }.observeAsState()

    // The first null value is skipped, and each new result is forwarded with the step reported by
    // getFailureStep.
    LaunchedEffect(moduleRegistrationResult.value) {
        moduleRegistrationResult.value?.let {
            currOnResult(it, viewModel.getFailureStep())
        }
    }
}
