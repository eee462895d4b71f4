/*
 * Builds the Compose navigation graph for collecting a device serial number by manual entry and
 * its error screens, and hosts a quit-setup dialog those screens share.
 * NavigateStartingFromManualEntry creates a quit-dialog flag and a serial-number text state. It
 * passes them, with the caller's event callback, to addNavRoutes, which registers one destination
 * for each route it handles. Screens report back through ManualEntryScreenEvent or
 * BarcodeScreenEvent callbacks instead of returning values. The close-from-error helpers either
 * send RequestToExitFromError to the caller or pop the back stack to the starting route, depending
 * on notifyOnCloseFromError. Route strings are the names of the enum constants.
 */
package com.brabefen.luna.ui.setup.reskin

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.quabevan.util.ThreadUtil
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object SerialNumberCollectorNavigation {

    val LOG: Logger = LoggerFactory.getLogger(SerialNumberCollectorNavigation::class.java)

    /**
     * Argument key used both in the route pattern placeholders and in the navArgument declarations
     * of the two already-registered routes; both uses must stay identical for the argument to be
     * found.
     */
    const val DEVICE_IMAGE_URL = "deviceImageUrl"
    const val DEVICE_SERIAL_NUMBER = "deviceSerialNumber"

    /**
     * QR Code Navigation compose navigation controller from Manual Entry Screen.
     *
     * Starts on the Manual Entry screen.
     */
    @SuppressLint("UnrememberedMutableState")
    @Composable
    @ExperimentalPermissionsApi
    fun NavigateStartingFromManualEntry(
        controller: NavHostController = rememberNavController(),
        onManualEntryScreenEvent: (ManualEntryScreenEvent) -> Unit,
        notifyOnCloseFromError: Boolean = false,
        showHeader: Boolean = true,
        onQuit: (QuitType) -> Unit,
        setupMode: SetupMode
    ) {
        // Remembered, so the flag survives recomposition; screens set it through
        // setQuitDialogShown and the dialog below reads it.
        val quitDialogShown: MutableState<Boolean> = remember { mutableStateOf(false) }
        // Not wrapped in remember, so each composition of this function creates a new state
        // holding an empty string. Because it is a key of the remember below, the graph builder is
        // recreated along with it.
        val serialNumberText = mutableStateOf("")

        // The builder lambda is cached until one of these keys changes. quitDialogShown is not a
        // key because its remembered instance never changes.
        val navGraphBuilder: NavGraphBuilder.() -> Unit = remember(serialNumberText, onManualEntryScreenEvent, showHeader, controller) {
            {
                addNavRoutes(
                    serialNumberText = serialNumberText,
                    onManualEntryScreenEvent = onManualEntryScreenEvent,
                    showHeader = showHeader,
                    quitDialogShown = quitDialogShown,
                    controller = controller
                )
            }
        }

        // The manual entry screen is the start destination, so popBackToManualEntry and
        // closeManualEntryFromError can always find it on this controller's back stack.
        NavHost(
            navController = controller,
            startDestination = QRCodeScanNavigationRoutes.MANUAL_ENTRY_ROUTE.name,
            builder = navGraphBuilder,
        )
        // Composed after the NavHost, so while the flag is true the dialog is drawn on top of
        // whichever route is showing.
        if (quitDialogShown.value) {
            QuitSetupUtils.QuitBeforeRegistrationDialog(
                onCancel = {
                    quitDialogShown.value = false
                },
                onQuit = {
                    quitDialogShown.value = false
                    val quitType = QuitSetupUtils.getQuitType(setupMode)
                    if (quitType != null) {
                        onQuit(quitType)
                    } else {
                        closeManualEntryFromError(controller, onManualEntryScreenEvent, notifyOnCloseFromError)
                    }
                },
                setupMode = setupMode,
            )
        }
    }

    @Composable
    @ExperimentalPermissionsApi
    fun NavigateStartingFromBarcode(
        controller: NavHostController,
        onBarcodeScreenEvent: (BarcodeScreenEvent) -> Unit,
        notifyOnCloseFromError: Boolean = false,
        showHeader: Boolean = true,
        onQuit: (QuitType) -> Unit,
        setupMode: SetupMode
    ) {
        MainTheme {
            // NavigateStartingFromBarcodeContent returns a composable lambda that is invoked at
            // once inside MainTheme. Its parameter order differs from this function's, so
            // arguments are passed by position with care.
            NavigateStartingFromBarcodeContent(controller, onBarcodeScreenEvent, showHeader, setupMode, onQuit, notifyOnCloseFromError)()
        }
    }

    /**
     * Delivers the event on the main thread after a short delay.
     */
    fun postManualEntryEventDelayed(
        onManualEntryScreenEvent: (ManualEntryScreenEvent) -> Unit,
        event: ManualEntryScreenEvent
    ) {
        // Returns immediately; the callback runs later on the main thread with the same event
        // object. Callers therefore must not rely on it having run when this returns.
        ThreadUtil.runLaterOnMainThread({ onManualEntryScreenEvent(event) }, 200L)
    }

    /** Shows (or hides) the quit dialog an error screen shares with its flow. */
    fun setQuitDialogShown(isVisible: MutableState<Boolean>, shown: Boolean) {
        // Setting the remembered MutableState triggers recomposition of
        // NavigateStartingFromManualEntry, which shows or removes the dialog.
        isVisible.value = shown
    }

    fun popBackToManualEntry(controller: NavHostController) {
        // With inclusive set to false, every entry above manual entry is popped and manual entry
        // stays on top. If the route is not on the back stack, nothing is popped.
        controller.popBackStack(QRCodeScanNavigationRoutes.MANUAL_ENTRY_ROUTE.name, false)
    }

    fun closeBarcodeFromError(
        navController: NavHostController,
        onBarcodeScreenEvent: (BarcodeScreenEvent) -> Unit,
        notifyOnCloseFromError: Boolean
    ) {
        // When true, the owner of the flow decides how to leave, via RequestToExitFromError.
        // Otherwise the user is returned inside this graph to the scanner route, which itself
        // stays on the stack.
        if (notifyOnCloseFromError) {
            onBarcodeScreenEvent(BarcodeScreenEvent.RequestToExitFromError)
        } else {
            navController.popBackStack(QRCodeScanNavigationRoutes.BARCODE_SCANNER_ROUTE.name, false)
        }
    }

    fun closeManualEntryFromError(
        navController: NavHostController,
        onManualEntryScreenEvent: (ManualEntryScreenEvent) -> Unit,
        notifyOnCloseFromError: Boolean
    ) {
        // Same choice as closeBarcodeFromError, but for the manual entry flow and its start route.
        if (notifyOnCloseFromError) {
            onManualEntryScreenEvent(ManualEntryScreenEvent.RequestToExitFromError)
        } else {
            navController.popBackStack(QRCodeScanNavigationRoutes.MANUAL_ENTRY_ROUTE.name, false)
        }
    }

    @OptIn(ExperimentalPermissionsApi::class)
    private fun NavGraphBuilder.addNavRoutes(
        serialNumberText: MutableState<String>,
        onManualEntryScreenEvent: (ManualEntryScreenEvent) -> Unit,
        showHeader: Boolean,
        quitDialogShown: MutableState<Boolean>,
        controller: NavHostController
    ) {
        /**
         * Manual Entry route.
         */

        defaultTransitionComposable(route = QRCodeScanNavigationRoutes.MANUAL_ENTRY_ROUTE.name) { entry ->
            SerialNumberCollectorNavigationManualEntry(
                serialNumberText,
                onManualEntryScreenEvent,
                showHeader,
                quitDialogShown,
            )(this, entry)
        }

        /**
         * Other routes.
         */

        expandBottomToTopTransitionComposable(
            route = QRCodeScanNavigationRoutes.ERROR_SERVER.name
        ) {
            // Each error destination wraps a screen helper that receives the shared
            // quitDialogShown state, so any of them can open the single dialog hosted above.
            SerialNumberCollectorNavigationGetHelpError(controller, onManualEntryScreenEvent, quitDialogShown)(this, it)
        }

        expandBottomToTopTransitionComposable(
            route = QRCodeScanNavigationRoutes.ERROR_NETWORK.name
        ) {
            ErrorScreenTransition(controller, quitDialogShown).ComposeContent(this, it)
        }

        expandBottomToTopTransitionComposable(
            route = QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_GENERIC.name
        ) {
            NetworkAwareScreenTransition(controller, onManualEntryScreenEvent, showHeader, quitDialogShown).ComposeContent(this, it)
        }

        // Enum string templates use toString, which for an enum is its name. The pattern becomes
        // the route name followed by deviceImageUrl and deviceSerialNumber placeholders. The
        // empty-string defaults let callers navigate with fewer arguments.
        defaultTransitionComposable(
            route = "${QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_CURRENT_USER}" +
                    "?" +
                    "$DEVICE_IMAGE_URL={$DEVICE_IMAGE_URL}?$DEVICE_SERIAL_NUMBER={$DEVICE_SERIAL_NUMBER}",
            arguments = listOf(
                navArgument(DEVICE_IMAGE_URL) {
                    defaultValue = ""
                },
                navArgument(DEVICE_SERIAL_NUMBER) {
                    defaultValue = ""
                },
            )
        ) {
            // Unlike the other error screens, this one gets no quitDialogShown, so it cannot open
            // the shared quit dialog.
            MainThemeTransition(onManualEntryScreenEvent, controller).ComposeContent(this, it)
        }

        defaultTransitionComposable(
            route = "${QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_OTHER_USER}" +
                    "?" +
                    "$DEVICE_IMAGE_URL={$DEVICE_IMAGE_URL}?$DEVICE_SERIAL_NUMBER={$DEVICE_SERIAL_NUMBER}",
            arguments = listOf(
                navArgument(DEVICE_IMAGE_URL) {
                    defaultValue = ""
                },
                navArgument(DEVICE_SERIAL_NUMBER) {
                    defaultValue = ""
                },
            )
        ) {
            // Receives only the event callback, so leaving this screen is decided entirely by
            // whoever handles the emitted events.
            SerialNumberCollectorNavigationAlreadyRegistered(onManualEntryScreenEvent)(this, it)
        }

        defaultTransitionComposable(
            route = QRCodeScanNavigationRoutes.ERROR_VALIDATING_SERIAL_NUMBER_WRONG_DEVICE_TYPE.name,
        ) {
            // Gets no controller, so returning to the earlier screen happens through an emitted
            // event rather than a pop here.
            SerialNumberCollectorNavigationReturnToPreviousError(
                onManualEntryScreenEvent,
                quitDialogShown
            )(this, it)
        }
    }

    /**
     * Compose screen events.
     */

    sealed class ManualEntryScreenEvent {
        /**
         * Carries the text the user typed; as a data class, two events with the same string
         * compare equal.
         */
        data class SerialnumberEntered(val serialNumber: String) : ManualEntryScreenEvent() {}

        object RequestGetHelp : ManualEntryScreenEvent()
        object HelpFindSerialNumber : ManualEntryScreenEvent()
        object RequestDeviceSelector : ManualEntryScreenEvent()
        object RequestToExit : ManualEntryScreenEvent()
        /**
         * Sent by closeManualEntryFromError only when notifyOnCloseFromError is true.
         */
        object RequestToExitFromError : ManualEntryScreenEvent()
        object RequestToViewDeviceAlreadyRegisteredToSelf : ManualEntryScreenEvent()
        object RequestToContinueOnDeviceAlreadyRegisteredToAnother : ManualEntryScreenEvent()
        object RequestToReturnToPreviousScreen : ManualEntryScreenEvent()
    }

    sealed class BarcodeScreenEvent {
        data class SerialnumberDetected(val serialNumber: String) : BarcodeScreenEvent() {}
        /**
         * A plain class rather than a data class, so two instances with the same flag are not
         * equal.
         */
        class HelpFindQrCode(val shouldShowHeader: Boolean) : BarcodeScreenEvent()

        object RequestGetHelp : BarcodeScreenEvent()
        object RequestDeviceSelector : BarcodeScreenEvent()
        object RequestManualEntry : BarcodeScreenEvent()
        object RequestToExit : BarcodeScreenEvent()
        /**
         * Sent by closeBarcodeFromError only when notifyOnCloseFromError is true.
         */
        object RequestToExitFromError : BarcodeScreenEvent()
        object RequestToViewDeviceAlreadyRegisteredToSelf : BarcodeScreenEvent()
        object RequestToContinueOnDeviceAlreadyRegisteredToAnother : BarcodeScreenEvent()
        object RequestToReturnToPreviousScreen : BarcodeScreenEvent()
    }

    /**
     * QR Code Navigation controller routes.
     */

    enum class QRCodeScanNavigationRoutes {
        /**
         * Used as a pop target by closeBarcodeFromError but not registered by addNavRoutes, so it
         * must come from the controller passed to the barcode flow.
         */
        BARCODE_SCANNER_ROUTE,
        MANUAL_ENTRY_ROUTE,
        ERROR_VALIDATING_SERIAL_NUMBER_WRONG_DEVICE_TYPE,
        /**
         * Registered with query arguments, so navigating needs the pattern's route form rather
         * than the bare name when values are supplied.
         */
        ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_CURRENT_USER,
        ERROR_VALIDATING_SERIAL_NUMBER_REGISTERED_TO_OTHER_USER,
        ERROR_VALIDATING_SERIAL_NUMBER_GENERIC,
        ERROR_SERVER,
        ERROR_NETWORK,
    }
}
