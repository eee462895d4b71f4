/*
 * Runs the camera restart flow as three routes in a local NavHost: an intro screen, a progress
 * screen and a result screen. A confirmation dialog and a failure banner are drawn outside the
 * NavHost. Their visibility flags are owned here and written by the destinations. Confirming the
 * dialog opens the progress route, which starts the restart and watches the view model's save
 * state. On failure it raises the banner and returns to the intro. On success it moves to the
 * result screen.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * Restart-device settings flow: intro, progress and result screens.
 */
@Composable
fun CameraSubRestart(
    viewModel: CameraSettingsViewModel,
    negativeBannerStyle: Int,
    onDone: () -> Unit
) {

    // This controller is separate from any outer navigation. Routes here are resolved only inside
    // the NavHost below.
    val navController = rememberAnimatedNavController()

    val productImage = viewModel.getProductImageState().collectAsState()

    // These flags are remembered here, not inside a destination, so the dialog and banner keep
    // their state when the route changes.
    val showDialog = remember { mutableStateOf(false) }
    val showBanner = remember { mutableStateOf(false) }

    val context = LocalContext.current

    // The start route string must match one registered in addRestartDestinations.
    NavHost(navController = navController, startDestination = "SUB_RESTART_DEVICE_MAIN") {

        addRestartDestinations(onDone, viewModel, context, productImage, showBanner, showDialog, navController)
    }

    // The dialog sits outside the NavHost, so it overlays whichever route is showing. The right
    // button hides it before navigating so it does not stay over the progress screen.
    if (showDialog.value) {

        PelneTroAlertDialog(
            title = stringResource(id = R.string.cloudmedia_settings_restartdevice_confirm_title),
            text = stringResource(R.string.cloudmedia_settings_restartdevice_confirm_desc),
            rightButtonText = stringResource(R.string.cloudmedia_retry),
            leftButtonText = stringResource(R.string.cloudmedia_settings_cancel),
            onLeftClick = { showDialog.value = false },
            onRightClick = {
                showDialog.value = false
                navController.navigate("SUB_RESTART_DEVICE_PROGRESS")
            })
    }

    // The banner is composed after the NavHost so it draws on top. Its dismiss callback only
    // clears the flag that the progress route set on failure.
    EagleSettingNegativeBanner(
        R.string.cloudmedia_settings_restartdevice_bannerfailed,
        negativeBannerStyle, showBanner.value) {

        showBanner.value = false
    }
}

/**
 * Registers the MAIN, PROGRESS and DONE routes. All three share the flags and the controller
 * passed in.
 */
private fun NavGraphBuilder.addRestartDestinations(
    onDone: () -> Unit,
    model: CameraSettingsViewModel,
    context: Context,
    productImage: State<String>,
    showBanner: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    navController: NavHostController
) {
    defaultTransitionComposable("SUB_RESTART_DEVICE_MAIN") {

        val title = stringResource(id = R.string.cloudmedia_settings_restartdevice)
        val description = stringResource(id = R.string.cloudmedia_settings_restartdevice_desc)
        val buttonTxt = stringResource(id = R.string.cloudmedia_settings_cloudmedia_restart)
        val goBackBtnTxt = stringResource(id = R.string.cloudmedia_goback)

        // The primary button clears any banner left from an earlier failure before asking for
        // confirmation. The more-info action opens the guide only when the camera view state is a
        // success with a non-null camera type; otherwise it does nothing.
        DoubleButtonInformationScreen(
            title = title,
            infoTitle = null,
            message = description,
            primaryButtonText = buttonTxt,
            secondaryButtonText = goBackBtnTxt,
            onSecondaryButtonClick = {
                onDone.invoke()
            },
            onPrimaryButtonClick = {
                showBanner.value = false
                showDialog.value = true
            },
            moreInfoAction = {
                model.cameraViewState.value.successOrNull()?.camera?.cameraType?.let { type ->

                    launchWebView(context, type, WebContentType.RestartCameraGuide)
                }
            },
        )
    }

    defaultTransitionComposable("SUB_RESTART_DEVICE_PROGRESS") {

        // Keyed on Unit, the restart request runs once each time this route enters composition,
        // not on every recomposition.
        LaunchedEffect(Unit) {

            model.doRestartDevice()
        }

        val state = model.customSettingViewState.collectAsState()

        // Keyed on the state value, this effect runs again for each new state emitted.
        LaunchedEffect(state.value) {

            // Results are ignored while a request is in progress. A null isSavedSuccessfully also
            // does nothing, so the screen waits.
            if (!state.value.isInProgress) {

                state.value.isSavedSuccessfully?.let { done ->

                    if (done) {

                        navController.navigate("SUB_RESTART_DEVICE_DONE") {

                            // Removing PROGRESS from the back stack means Back from DONE lands on
                            // MAIN. Without this, Back would re-enter PROGRESS and request another
                            // restart.
                            popUpTo("SUB_RESTART_DEVICE_PROGRESS") {
                                inclusive = true
                            }
                        }
                    }
                    else {

                        showBanner.value = true
                        // With inclusive false, MAIN stays on the stack and everything above it is
                        // dropped, so the banner shows over the intro screen.
                        navController.popBackStack("SUB_RESTART_DEVICE_MAIN", false)
                    }

                    // This runs after either branch, only once a non-null result has been acted
                    // on.
                    model.clearChangeSaved()
                }
            }
        }

        val progressTitle = stringResource(id = R.string.cloudmedia_settings_restartdevice)
        val progressMessage = stringResource(id = R.string.cloudmedia_settings_restartdevice_updating)

        ProgressScreen(
            title = progressTitle,
            message = progressMessage
        )
    }

    // Primary returns to MAIN so the flow can run again; secondary leaves via onDone.
    defaultTransitionComposable("SUB_RESTART_DEVICE_DONE") {

        val title = stringResource(id = R.string.cloudmedia_settings_restartdevice)
        val description = stringResource(id = R.string.cloudmedia_settings_restartdevice_restartdesc)
        val restartBtnTxt = stringResource(id = R.string.cloudmedia_settings_restartdevice_restart)
        val doneBtnTxt = stringResource(id = R.string.cloudmedia_goback)

        DoubleButtonInformationScreen(
            title = title,
            message = description,
            primaryButtonText = restartBtnTxt,
            secondaryButtonText = doneBtnTxt,
            onSecondaryButtonClick = {
                onDone.invoke()
            },
            onPrimaryButtonClick = {
                navController.popBackStack("SUB_RESTART_DEVICE_MAIN", false)
            },
            moreInfoAction = {
                model.cameraViewState.value.successOrNull()?.camera?.cameraType?.let { type ->

                    launchWebView(context, type, WebContentType.RestartCameraGuide)
                }
            },
        )
    }
}

private fun getImageText(
    productImage: State<String?>
): String? {

    // This can be null, because the parameter type allows a null string.
    return productImage.value
}
