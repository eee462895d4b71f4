/*
 * Builds the composable root of the serial number flow that opens on the barcode scanner. It
 * remembers a showQuitDialog flag and hosts a NavHost whose graph maps the scanner route and
 * several error routes to their content. The flag is passed to screens that can ask to quit, and
 * QuitBeforeRegistrationDialog is drawn after the host while the flag is true. A destination
 * listener, added in a DisposableEffect and removed on dispose, recolours the system bars per
 * route. Confirming quit hides the dialog, then either reports the mode's QuitType through onQuit
 * or closes the barcode flow when the mode has none.
 */
package com.brabefen.luna.ui.setup.reskin

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.google.accompanist.systemuicontroller.SystemUiController
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * Content of the serial number flow that starts at the barcode scanner, with the quit dialog shown on top.
 */
internal fun NavigateStartingFromBarcodeContent(
    navController: NavHostController,
    onBarcodeEvent: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    isBackEnabled: Boolean,
    setupMode: SetupMode,
    onQuit: (QuitType) -> Unit,
    isExitAllowed: Boolean
): @Composable () -> Unit = innerComposable@{


                // Remembered so the flag survives recomposition once a screen sets it. Only cancel
                // or quit set it back to false.
                val showQuitDialog = remember {
                    mutableStateOf(false)
                }
                val systemUiController = rememberSystemUiController()

                // Keyed on systemUiController so one stable listener instance exists.
                // removeOnDestinationChangedListener needs that same instance to unregister it.
                val listener = remember(systemUiController) {
                    NavController.OnDestinationChangedListener { navController, destination, arguments ->
                        updateSystemBars(systemUiController, navController, destination, arguments)
                    }
                }
                // When systemUiController changes, onDispose removes the old listener before the
                // new one is added. navController is not a key, so a different controller alone
                // does not re-register.
                DisposableEffect(systemUiController) {
                    addDestinationListener(systemUiController, navController, listener)
                }

                // These route strings must match the ones that navigation calls elsewhere use.
                // BARCODE_SCANNER_ROUTE is also compared in updateSystemBars.
                NavHost(navController = navController, startDestination = "BARCODE_SCANNER_ROUTE") {

                    buildNavGraph(
                        onBarcodeEvent, navController,
                        isBackEnabled, showQuitDialog
                    )
                }

                // Reading the state during composition subscribes this lambda, so the dialog
                // appears as soon as any error screen sets the flag.
                val shouldShowQuitDialog = getStateFlag(showQuitDialog)
                // The NavHost above is already composed, so returning here only omits the dialog.
                if (!shouldShowQuitDialog) return@innerComposable

                QuitSetupUtils.QuitBeforeRegistrationDialog(
                    onCancel = {
                        hideQuitDialog(showQuitDialog)
                    },
                    onQuit = {
                        handleQuitRequest(setupMode, showQuitDialog, onQuit, navController, onBarcodeEvent, isExitAllowed)
                    },
                    setupMode = setupMode
                )
            }


/**
 * Hides the quit before registration dialog.
 *
 * @param dialogVisibilityFlag A mutable state holding the boolean indicating dialog visibility.
 */
private fun hideQuitDialog(dialogVisibilityFlag: MutableState<Boolean>) {
    setStateFlag(dialogVisibilityFlag, false)
}

/**
 * Handles the quit request, updates dialog visibility, and navigates accordingly.
 *
 * @param mode The current Setup mode.
 * @param dialogVisibilityFlag Mutable state indicating if the dialog is visible.
 * @param onQuitCallback Callback invoked with the QuitType when the setup mode has one.
 * @param navController The navigation controller.
 * @param onEventCallback Callback for barcode screen events, used when the setup mode has no QuitType.
 * @param isExitEnabled Flag passed on when leaving the barcode screen.
 */
private fun handleQuitRequest(
    mode: SetupMode,
    dialogVisibilityFlag: MutableState<Boolean>,
    onQuitCallback: (QuitType) -> Unit,
    navController: NavHostController,
    onEventCallback: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    isExitEnabled: Boolean
) {
    // Hidden first, so the dialog closes whichever branch below runs.
    hideQuitDialog(dialogVisibilityFlag)
    val quitType = QuitSetupUtils.getQuitType(mode)
    // A null QuitType means the mode has no quit outcome. The flow is then closed through
    // closeBarcodeFromError with the exit flag passed on.
    if (quitType != null) {
        onQuitCallback.invoke(quitType)
    } else {
        SerialNumberCollectorNavigation.closeBarcodeFromError(
            navController,
            onEventCallback,
            isExitEnabled
        )
    }
}

private fun getStateFlag(flag: MutableState<Boolean>): Boolean {
    return flag.value
}

private fun setStateFlag(flag: MutableState<Boolean>, newValue: Boolean) {
    flag.value = newValue
}

private fun NavGraphBuilder.buildNavGraph(
    onBarcodeEvent: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    navController: NavHostController, isBackEnabled: Boolean,
    showQuitDialog: MutableState<Boolean>
) {

    // The scanner screen gets no quit flag. It talks to the caller only through onBarcodeEvent and
    // navController.
    defaultTransitionComposable(
        route = "BARCODE_SCANNER_ROUTE",
        content = { entry -> BarcodeExposureTracker(onBarcodeEvent, navController).content(this, entry) }
    )

    // The error screens slide up from the bottom, while the scanner and registration screens use
    // the default transition.
    expandBottomToTopTransitionComposable(
        route = "ERROR_VALIDATING_SERIAL_NUMBER_GENERIC",
        arguments = emptyList(),
        content = { entry ->
            with(ValidatingSerialNumberContent(navController, onBarcodeEvent, isBackEnabled, showQuitDialog)) {
                showValidatingSerialNumber(entry)
            }
        }
    )
    expandBottomToTopTransitionComposable(
        route = "ERROR_SERVER",
        content = { entry ->
            with(GetHelpErrorScreenContent(navController, onBarcodeEvent, showQuitDialog)) { showErrorWithHelp(entry) }
        }
    )
    expandBottomToTopTransitionComposable(
        route = "ERROR_NETWORK",
        content = { entry ->
            with(NoHelpErrorScreenContent(navController, showQuitDialog)) { showErrorWithoutHelp(entry) }
        }
    )
    // Both query arguments declare defaults, so the route still resolves when a caller navigates
    // without them.
    defaultTransitionComposable(
        route = "ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_CURRENT_USER?deviceImageUrl={deviceImageUrl}?deviceSerialNumber={deviceSerialNumber}",
        arguments = listOf(
            navArgument("deviceImageUrl") {
                defaultValue = ""
            },
            navArgument("deviceSerialNumber") {
                defaultValue = ""
            }
        ),
        content = { entry ->
            with(AlreadyRegisteredToSelfContent(onBarcodeEvent, navController)) { showAlreadyRegisteredScreen(entry) }
        }

    )
    // Same arguments as the self-registered route, but this screen receives neither navController
    // nor the quit flag.
    defaultTransitionComposable(
        route = "ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_OTHER_USER?deviceImageUrl={deviceImageUrl}?deviceSerialNumber={deviceSerialNumber}",
        arguments = listOf(
            navArgument("deviceImageUrl") {
                defaultValue = ""
            },
            navArgument("deviceSerialNumber") {
                defaultValue = ""
            }
        ),
        content = { entry -> AlreadyRegisteredToOtherContent(onBarcodeEvent).Content(this, entry) }

    )
    // Gets the quit flag, so this screen can raise the same dialog.
    defaultTransitionComposable(
        route = "ERROR_VALIDATING_SERIAL_NUMBER_WRONG_DEVICE_TYPE",
        content = { entry -> WrongDeviceTypeErrorScreenContent(navController, showQuitDialog).Content(this, entry) }
    )
}

private fun updateSystemBars(
    systemUiController: SystemUiController,
    navController: NavController,
    destination: NavDestination,
    arguments: Bundle?
) {

    // Logs every destination change at debug level, including destinations whose route is null.
    SerialNumberCollectorNavigation.LOG.debug("Route: ${destination.route}")


    // Only the scanner gets transparent bars. For example, moving to ERROR_NETWORK sets white bars
    // with dark icons, and returning to the scanner restores transparency. A null route falls into
    // the else branch.
    when (destination.route) {
        "BARCODE_SCANNER_ROUTE" -> {
            // Light icons on the status bar, but dark icons on the transparent navigation bar set
            // just after.
            systemUiController.setStatusBarColor(
                color = Color.Transparent,
                darkIcons = false
            )
            systemUiController.setNavigationBarColor(
                color = Color.Transparent,
                darkIcons = true
            )
        }
        else -> {
            systemUiController.setSystemBarsColor(
                color = Color.White,
                darkIcons = true
            )
        }
    }
}

private fun DisposableEffectScope.addDestinationListener(
    systemUiController: SystemUiController,
    navController: NavHostController,
    listener: NavController.OnDestinationChangedListener
): DisposableEffectResult {
    // Applied before the listener is registered, so a later per-route update from updateSystemBars
    // overrides it.
    systemUiController.navigationBarDarkContentEnabled = false
    navController.addOnDestinationChangedListener(
        listener = listener
    )
    // Unregisters the same listener when the effect leaves composition or its key changes, so bar
    // colours stop following this controller.
    return onDispose {
        navController.removeOnDestinationChangedListener(
            listener = listener
        )
    }
}
