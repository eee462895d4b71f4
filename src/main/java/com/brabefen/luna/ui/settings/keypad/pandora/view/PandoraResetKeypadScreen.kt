/*
 * Builds the keypad reset screen: a product image, a description, OK and Cancel buttons, a
 * confirmation alert, and a separate no-connection screen. The screen collects the view model's
 * viewState and reacts in one LaunchedEffect keyed on the current result. A Processing result can
 * navigate to a progress route, a Success result stores the image URL or launches a help intent,
 * and a Failure result is mapped to an error type that shows the no-connection screen.
 * Screen-local state lives in remembered MutableState holders, which small top-level helpers read
 * and write.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraResetErrorType
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraResetViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

@Composable
private fun SettingTopBar(controller: NavController) {
    PelneTroTopBar(
        title = stringResource(R.string.title_setting_keypad),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationIconClick = { controller.popBackStack() }
    )
}

/**
 * The controller drives both the top bar's back action and the navigation to the progress route,
 * so a caller that needs those to reach its nav graph must pass its own controller instead of
 * relying on the default.
 */
@Composable
fun PandoraResetKeypadScreen(
    viewModel: PandoraResetViewModel,
    controller: NavController = rememberNavController(),
    extra: Int,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val viewResultState = viewModel.viewState.collectAsState()
    // Set to true by handleFailure and back to false by the no-connection screen's dismiss
    // callback.
    val isNoConnectionVisible = remember { mutableStateOf(false) }
    // Holds no URL until a Success carrying GetDeviceResource arrives; ProductImage receives
    // whatever value is held at that time.
    val imageUrl = remember { mutableStateOf("") }
    val isDialogVisible = remember { mutableStateOf(false) }
    // The initial type is not seen in practice: handleFailure assigns a type in every branch where
    // it also makes the no-connection screen visible.
    val errorType = remember { mutableStateOf(PandoraResetErrorType.NO_NETWORK_CONNECTION) }

    // The Unit key makes resources load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getResources()
    }

    // The effect restarts only when the collected result changes by equals, so emitting an equal
    // result again does not rerun a handler. The casts are needed because a function call's return
    // value cannot be smart-cast.
    LaunchedEffect(getViewResult(viewResultState)) {
        when (getViewResult(viewResultState)) {
            is ViewModelResult.Processing -> {
                handleProcessing(
                    controller,
                    getViewResult(viewResultState) as ViewModelResult.Processing<PandoraResetViewModel.ViewState>
                )
            }
            is ViewModelResult.Success -> {
                handleSuccess(
                    context,
                    imageUrl,
                    getViewResult(viewResultState) as ViewModelResult.Success<PandoraResetViewModel.ViewState>
                )
            }
            is ViewModelResult.Failure -> {
                handleFailure(
                    isNoConnectionVisible,
                    errorType,
                    getViewResult(viewResultState) as ViewModelResult.Failure<*>
                )
            }
        }
    }

    // When the screen leaves composition, the view model's reset is called.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.reset()
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            // Scaffold's inner padding is passed to Content so the layout starts below the top
            // bar.
            Scaffold(
                topBar = {
                    SettingTopBar(controller)
                },
                content = {
                    Content(
                        modifier = Modifier.padding(it),
                        isDialogVisible(isDialogVisible),
                        getImageUrl(imageUrl),
                        { showDialog(isDialogVisible) },
                        onBack,
                        { dismissDialog(isDialogVisible) },
                        { onReset(viewModel, isDialogVisible) }
                    )
                }
            )
        }

        // Composed after the Surface inside the same theme and shown only while its flag is true.
        // Its dismiss callback reuses setDialogVisible to clear that flag.
        PandoraResetNoConnectionScreen(
            isNoConnectionVisible(isNoConnectionVisible),
            controller,
            getErrorType(errorType),
            { setDialogVisible(isNoConnectionVisible, false) }
        )
    }
}

@Composable
fun Content(
    modifier: Modifier = Modifier,
    isDialogVisible: Boolean,
    imageUrl: String,
    onPrimaryClick: () -> Unit,
    onTertiaryClick: () -> Unit,
    onDismiss: () -> Unit,
    onReset: () -> Unit
) {
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        // The content column is linked only to the parent's top, while the button dock is linked
        // to the bottom and to both sides.
        val (content, buttons) = createRefs()

        Column(
            modifier = Modifier
                .constrainAs(content) {
                    top.linkTo(parent.top)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ProductImage(url = imageUrl)
            PelneTroVerticalSpacer24()
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .padding(horizontal = dimens().spacing16),
                text = stringResource(R.string.pandora_reset_description),
            )
        }

        PelneTroDoubleButtonDock(
            modifier = Modifier
                .constrainAs(buttons) {
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
            primaryButton = {
                PelneTroPrimaryButton(
                    text = stringResource(R.string.ok),
                    onClick = onPrimaryClick
                )
            },
            tertiaryButton = {
                PelneTroTertiaryButton(
                    text = stringResource(R.string.cancel),
                    onClick = onTertiaryClick
                )
            }
        )

        // The alert exists in composition only while the flag is true. Confirming goes through
        // onReset, which hides the alert before the reset starts.
        if (isDialogVisible) {
            PelneTroAlertDialog(
                title = stringResource(R.string.pandora_reset_alert_title),
                description = stringResource(R.string.pandora_reset_alert_description),
                dismissButtonTitle = stringResource(R.string.no),
                confirmButtonTitle = stringResource(R.string.ok),
                onDismiss = onDismiss,
                onConfirm = onReset
            )
        }
    }
}

private fun showDialog(dialogVisible: MutableState<Boolean>) {
    setDialogVisible(dialogVisible, true)
}

private fun dismissDialog(dialogVisible: MutableState<Boolean>) {
    setDialogVisible(dialogVisible, false)
}

/**
 * Hides the alert first and then requests the reset. Moving to the progress route is not done
 * here; it waits for a Processing result tagged "start_factory_reset".
 */
private fun onReset(viewModel: PandoraResetViewModel, dialogVisible: MutableState<Boolean>) {
    dismissDialog(dialogVisible)
    viewModel.resetKeypad()
}

/**
 * This and the following helpers are plain reads and writes of the state holders. Reads made
 * during composition subscribe the caller to later changes.
 */
private fun isDialogVisible(dialogVisible: MutableState<Boolean>): Boolean {
    return dialogVisible.value
}

private fun setDialogVisible(dialogVisible: MutableState<Boolean>, isVisible: Boolean) {
    dialogVisible.value = isVisible
}

private fun getImageUrl(imageUrl: MutableState<String>): String {
    return imageUrl.value
}

private fun setImageUrl(imageUrl: MutableState<String>, url: String) {
    imageUrl.value = url
}

private fun isNoConnectionVisible(isNoConnectionVisible: MutableState<Boolean>): Boolean {
    return isNoConnectionVisible.value
}

private fun getErrorType(errorType: MutableState<PandoraResetErrorType>): PandoraResetErrorType {
    return errorType.value
}

private fun setErrorType(
    errorType: MutableState<PandoraResetErrorType>,
    error: PandoraResetErrorType
) {
    errorType.value = error
}

/**
 * Reading State.value inside the composable makes the screen recompose whenever the view model
 * emits a new result.
 */
private fun getViewResult(viewResultState: State<ViewModelResult<PandoraResetViewModel.ViewState>>)
: ViewModelResult<PandoraResetViewModel.ViewState> {
    return viewResultState.value
}

/**
 * Only the "start_factory_reset" tag navigates; any other Processing tag is ignored.
 * NavController.navigate throws if the controller's graph has no destination with this route.
 */
private fun handleProcessing(
    controller: NavController,
    processingResult: ViewModelResult.Processing<*>
) {
    val tag = processingResult.tag
    if(tag == "start_factory_reset") {
        controller.navigate(
            "RESET_KEYPAD_PROGRESS"
        )
    }
}

/**
 * A GetDeviceResource result stores the product image URL for Content to show. A GetHelpIntent
 * result launches its intent with the screen's context right away, as a side effect of this effect
 * run.
 */
private fun handleSuccess(
    context: Context,
    imageUrl: MutableState<String>,
    successResult: ViewModelResult.Success<PandoraResetViewModel.ViewState>
) {
    when(val result = successResult.value) {
        is PandoraResetViewModel.ViewState.GetDeviceResource -> {
            setImageUrl(imageUrl, result.productImageUrl)
        }
        is PandoraResetViewModel.ViewState.GetHelpIntent -> {
            context.startActivity(result.intent)
        }
    }
}

/**
 * Maps failure tags to error types. For example, "error_lock_not_found" shows the no-connection
 * screen with NO_LOCK_CONNECTION, and "error_api_response" shows it with ERROR_GENERIC_CONNECTION.
 * A tag outside these lists falls through and leaves both state holders unchanged, so nothing is
 * shown.
 */
private fun handleFailure(
    isNoConnectionVisible: MutableState<Boolean>,
    errorType: MutableState<PandoraResetErrorType>,
    failureResult: ViewModelResult.Failure<*>
) {
    val tag = failureResult.tag
    if(
        tag == "error_lock_connection" ||
        tag == "error_lock_not_found"
    ) {
        setDialogVisible(isNoConnectionVisible, true)
        setErrorType(errorType, PandoraResetErrorType.NO_LOCK_CONNECTION)
        return
    }
    if(tag == "error_network_connection") {
        setDialogVisible(isNoConnectionVisible, true)
        setErrorType(errorType, PandoraResetErrorType.NO_NETWORK_CONNECTION)
        return
    }
    if(tag == "error_keypad_connection") {
        setDialogVisible(isNoConnectionVisible, true)
        setErrorType(errorType, PandoraResetErrorType.NO_KEYPAD_CONNECTION)
        return
    }
    if(
        tag == "error_set_parameters_over_ble" ||
        tag == "error_api_response" ||
        tag == "error_unknown"
    ) {
        setDialogVisible(isNoConnectionVisible, true)
        setErrorType(errorType, PandoraResetErrorType.ERROR_GENERIC_CONNECTION)
        return
    }
}
