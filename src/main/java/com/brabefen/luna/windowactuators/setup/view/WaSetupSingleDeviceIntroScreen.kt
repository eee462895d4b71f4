/*
 * Shows an intro step for setting up a single device. On first composition it asks the view model
 * for registration resources. It then copies the entry tagged "second" into local state, which
 * fills the title, message, button texts and background image of a two-button information screen.
 * A web-page intent from the view model goes to onIntent, and the view model is then reset. The
 * primary button opens the location-choice route, back actions pop the back stack, and the
 * secondary button opens a quit dialog whose confirm action calls onFinishActivity.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsContent
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsMedia
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * By default the controller comes from rememberNavController and onIntent does nothing. Any
 * controller passed in needs a graph with the "CHOOSE_LOCATION" route, because navigate throws
 * when that route is missing.
 */
@Composable
fun WaSetupSingleDeviceIntroScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit,
    onIntent: (Intent) -> Unit = {}
) {
    val viewResult = activityViewModel.viewState.collectAsState()

    // This empty-string placeholder lets the screen render blank text and no useful image URL
    // until resource data arrives.
    val info = remember { mutableStateOf(ModuleRegisterInstructionsInfo(
        mediaUrls = ModuleRegisterInstructionsMedia("", ""),
        contents = ModuleRegisterInstructionsContent(
            title = "",
            description = "",
            primaryButtonText ="",
            secondaryButtonText ="")
    ))}

    val quitDialogShown = remember { mutableStateOf(false) }

    // Hardware back pops the navigation stack, just like the screen's own back action, and never
    // opens the quit dialog.
    BackHandler {
        popBack(controller)
    }

    // Keying on Unit makes the resource request run once each time this screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        activityViewModel.getRegistrationResource()
    }

    // Keying on the current result restarts the effect each time the view model emits an unequal
    // value; an equal value emitted again does not re-run it.
    LaunchedEffect(readViewResult(viewResult)) {
        when (val result = readViewResult(viewResult)) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }

            is ViewModelResult.Success -> {
                handleViewState(onIntent, activityViewModel, info, result.value)
            }

            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                // The error text has already been logged on the line above, so this adds only a
                // fixed debug message.
                logIgnoredFailure(result)
            }
        }
    }

    DoubleButtonInformationScreen(
        title = getInfo(info).contents?.title ?: "",
        message = getInfo(info).contents?.description ?: "",
        primaryButtonText = getInfo(info).contents?.primaryButtonText ?: "",
        secondaryButtonText = getInfo(info).contents?.secondaryButtonText ?: "",
        onSecondaryButtonClick = { showQuitDialog(quitDialogShown) },
        onPrimaryButtonClick = { navigateToChooseLocation(controller) },
        onNavigateBack = { navigateBackOnClick(controller) },
        productImageUrl = getInfo(info).mediaUrls?.backgroundImage
    )

    // The dialog stays in composition while the flag is true; dismissing clears the flag, and
    // confirming clears it and finishes.
    if (isQuitDialogShown(quitDialogShown)) {
        QuitConfirmationAlertDialog.Compose(
            QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            {
                hideQuitDialog(quitDialogShown)
            },
            {
                confirmQuitDialog(onFinishActivity, quitDialogShown)
            },
        )
    }
}

private fun popBack(controller: NavController) {
    controller.popBackStack()
}

private fun setInfo(info: MutableState<ModuleRegisterInstructionsInfo>, moduleRegisterInstructionsInfo: ModuleRegisterInstructionsInfo) {
    info.value = moduleRegisterInstructionsInfo
}

private fun hideQuitDialog(quitDialogShown: MutableState<Boolean>) {
    setQuitDialogShown(quitDialogShown, false)
}

private fun requestHelp(activityViewModel: WindowActuatorSetupSingleDeviceViewModel) {
    activityViewModel.getHelpIntent()
}

private fun navigateToChooseLocation(controller: NavController) {
    controller.navigate("CHOOSE_LOCATION")
}

private fun navigateBackOnClick(controller: NavController) {
    controller.popBackStack()
}

private fun showQuitDialog(quitDialogShown: MutableState<Boolean>) {
    setQuitDialogShown(quitDialogShown, true)
}

private fun readViewResult(viewResult: State<ViewModelResult<WindowActuatorSetupSingleDeviceViewModel.ViewState>>): ViewModelResult<WindowActuatorSetupSingleDeviceViewModel.ViewState> {
    return viewResult.value
}

private fun logIgnoredFailure(result: ViewModelResult<WindowActuatorSetupSingleDeviceViewModel.ViewState>) {
    logger.debug("Types of failures that do not need to be handled")
}

private fun handleViewState(
    onIntent: (Intent) -> Unit,
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    info: MutableState<ModuleRegisterInstructionsInfo>,
    state: WindowActuatorSetupSingleDeviceViewModel.ViewState,
) {
    when (state) {
        is WindowActuatorSetupSingleDeviceViewModel.ViewState.WebPageIntent -> {
            // The intent is passed to the caller before the reset request is made.
            onIntent(state.intent)
            activityViewModel.reset()
        }
        is WindowActuatorSetupSingleDeviceViewModel.ViewState.RegistrationResourceData -> {
            // first throws NoSuchElementException if no entry has stepTag "second", and takes the
            // earliest one if several do.
            val content = state.info.first { it.stepTag == "second" }
            setInfo(info, content)
        }
        else -> {
            logger.debug("Types that do not need to be processed")
        }
    }
}

private fun isQuitDialogShown(quitDialogShown: MutableState<Boolean>): Boolean {
    return quitDialogShown.value
}

private fun setQuitDialogShown(quitDialogShown: MutableState<Boolean>, shown: Boolean) {
    quitDialogShown.value = shown
}

private fun confirmQuitDialog(
    onFinishActivity: () -> Unit,
    quitDialogShown: MutableState<Boolean>,
) {
    // The flag is cleared before onFinishActivity runs, so the dialog is already hidden if the
    // caller's finish does not remove this screen.
    setQuitDialogShown(quitDialogShown, false)
    onFinishActivity()
}

private fun getInfo(info: MutableState<ModuleRegisterInstructionsInfo>): ModuleRegisterInstructionsInfo{
    return info.value
}

/**
 * One logger with a fixed name is shared by the screen and all its helpers in this file.
 */
private val logger: Logger = LoggerFactory.getLogger("WaSetupSingleDeviceIntroScreen")
