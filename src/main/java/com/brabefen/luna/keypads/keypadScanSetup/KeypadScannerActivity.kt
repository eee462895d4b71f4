/*
 * Runs the keypad-scanning step of a device setup flow and reports its outcome to the activity
 * that launched it. onCreate reads the serial number and setup resources from the launching
 * intent, syncs the serial number with ScanKeypadViewModel, and builds a Compose NavHost of
 * scanning, error and registration routes. Route composables call back into the handlers here,
 * which log a setup event, update the view model and navigate to the matching route. Final
 * outcomes go back to the caller through setResult and finish: CONTINUE_SETUP with a data
 * provider, RETRY_STEP, or QUIT. Text getters choose string resources by whether deviceVersion is
 * keypad version 1.
 */
package com.brabefen.luna.keypads.keypadScanSetup

import androidx.appcompat.app.AppCompatActivity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.RequiresPermission
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.constants.SetupResourcesDeviceVersions
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.keypadScanSetup.viewModels.ScanKeypadViewModel
import com.brabefen.luna.keypads.keypadScanSetup.viewModels.ScanKeypadViewModelFactory
import com.brabefen.luna.keypads.keypadScanSetup.views.KeypadScannerRoutes
import com.brabefen.luna.keypads.keypadScanSetup.views.KeypadScannerScreenHandler
import com.brabefen.luna.keypads.setupFlows.KeypadSetupDataProvider
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.setup.reskin.ActivityRedirectControllerViewModel
import com.brabefen.luna.ui.setup.reskin.ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.doNothing0Composable
import com.brabefen.luna.utils.isNetworkConnected
import com.brabefen.luna.utils.navigateWithPopUp
import com.brabefen.luna.utils.toAAEDevice
import com.pelnetro.design.theme.LocalColors
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class KeypadScannerActivity: AppCompatActivity(), IKeypadSetup {
    /**
     * Starts as the intent extra, then follows the view model's serialNumber LiveData. It is read
     * when the view model is created, when a keypad is found and on the already-registered-to-self
     * screen.
     */
    var serialNumber: String? = null
    /**
     * Stays empty until onLinkedKeypadFound stores the reset code reported for a linked keypad.
     */
    var resetCode: String = ""
    /**
     * Passed as the input of each setup event logged here; onCreate copies the serial number into
     * it only when it is already non-null.
     */
    var capabilitiesInput: CapabilitiesInput? = null

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Created lazily on first access, with whatever serialNumber holds at that moment; onCreate
     * reads the intent extra before first touching the view model, so the factory receives the
     * launched serial number.
     */
    internal val scanKeypadViewModel by viewModels<ScanKeypadViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<ScanKeypadViewModelFactory> { factory ->
            factory.create(serialNumber)
        }
    })

    /**
     * Its redirectController LiveData is observed in onCreate; a request is made only from the
     * registered-to-current-user screen.
     */
    private val redirectViewModel by viewModels<ActivityRedirectControllerViewModel>()

    /**
     * Lazy, so the parcel is read from the intent on first use; the key matches the one written by
     * createIntent.
     */
    internal val setupResourcesResponse by lazy {
        Compatibility.requireParcelableCompat(intent, "Setup_Resource_Response", SetupResourcesResponse::class.java)
    }

    /**
     * Assigned during the first composition inside setContent; any handler that navigates must run
     * after that, or the lateinit access throws.
     */
    lateinit var navController: NavHostController

    /**
     * Order matters: extras are read before the view model is first used, observers are attached,
     * the start route is computed once, and only then is the UI composed.
     */
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN])
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            serialNumber = extras.getString(SERIAL_NUMBER_IDENTIFIER)
            // Has an effect only when capabilitiesInput is already set; otherwise the null-safe
            // call does nothing.
            capabilitiesInput?.serialNumber = serialNumber
        }

        // Updates the field only when the value differs, so repeated emissions of the same serial
        // number do not log again.
        scanKeypadViewModel.serialNumber.observe(this) { serialNumber ->
            if (this.serialNumber != serialNumber) {
                this.serialNumber = serialNumber
                // Logs the word REDACTED when a serial number is present and null otherwise, so
                // the number itself never reaches the log.
                logger.info("Serial number updated ${if (serialNumber != null) "REDACTED" else null}")
            }
        }

        // Success hands the activity to the returned controller to redirect; Failure is only
        // logged; Processing is ignored.
        redirectViewModel.redirectController.observe(this) { result ->
            when (result) {
                is ViewModelResult.Success -> {
                    logger.info("Redirecting: $result")
                    result.value.redirect(this)
                }
                is ViewModelResult.Failure -> {
                    logger.error("Failed to retrieve redirect controller", result.error)
                }
                is ViewModelResult.Processing -> {}
            }
        }

        // Fixed once per onCreate. Example: a version-1 keypad whose view model reports no
        // compatible locks starts on NoUnpairedLockRoute; a version-1 keypad with compatible
        // locks, or any other version, starts on RegisterDeviceRoute.
        val startDestination = if (
                    (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version)
                    && !scanKeypadViewModel.hasCompatibleLocks())
                "NoUnpairedLockRoute"
            else "RegisterDeviceRoute"

        setContent {
            // Shared by every route that offers quitting; setting it true shows the quit dialog
            // composed after the NavHost.
            val showAlertDialog = remember { mutableStateOf(false) }

            // rememberNavController keeps the same controller across recompositions, so
            // reassigning the field on recomposition does not swap instances.
            navController = rememberNavController()

            NavHost(navController = navController, startDestination = startDestination) {
                // The scanning screen redraws whenever the view model's viewState flow emits a new
                // value.
                defaultTransitionComposable("KeypadScannerScreenHandler") {

                    val viewState = scanKeypadViewModel.viewState.collectAsState()
                    KeypadScannerScreenHandler(navController = navController,
                        viewState = viewState.value)
                }

                expandBottomToTopTransitionComposable("NoUnpairedLockRoute") {
                    NoUnpairedLockRouteComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onExitSetup = ::noDeviceExitSetupClicked, onGetHelp = ::getHelpClicked)
                }

                expandBottomToTopTransitionComposable("NoKeypadFoundRoute") {
                    NoKeypadFoundRouteComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onRetry = ::retrySetupClicked, onGetHelp = ::getHelpClicked)
                }

                expandBottomToTopTransitionComposable("MultipleKeypadsFound") {
                    MultipleKeypadsFoundComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onRetry = ::retrySetupClicked, onGetHelp = ::getHelpClicked)
                }

                defaultTransitionComposable("RegisterDeviceRoute") {
                    RegisterDeviceRouteComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onContinue = ::continueClicked, onGetHelp = ::getHelpClicked)
                }

                // Receives every scan outcome callback; each leads to a handler below that either
                // navigates to an error route or finishes the activity.
                defaultTransitionComposable("KeypadAScannerRoute") {
                    KeypadAScannerRouteComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onKeypadFound = ::onKeypadFound, onNoKeypadFound = ::onNoKeypadFound,
                        onLinkedKeypadFound = ::onLinkedKeypadFound, onMultipleKeypadsFound = ::onMultipleKeypadsFound,
                        onBleConnectionError = ::onBleConnectionError, onRegisteredToCurrentUser = ::onRegisteredToCurrentUser,
                        onRegisteredToAnotherUser = ::onRegisteredToAnotherUser)
                }

                expandBottomToTopTransitionComposable("LinkedKeypadFound") {
                    LinkedKeypadFoundComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onRetry = ::retrySetupClicked, onGetHelp = ::getHelpClicked)
                }

                expandBottomToTopTransitionComposable("NoNetworkRoute") {
                    // Back pops this route, returning to the screen where Continue was pressed
                    // without a connection.
                    NoNetworkRouteComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onBack = navController::popBackStack)
                }

                expandBottomToTopTransitionComposable("NoBleConnection") {
                    NoBleConnectionComposable(keypadScannerActivity = this@KeypadScannerActivity, showAlertDialog = showAlertDialog,
                        onNavigateToRegisterDevice = ::navigateToRegisterDeviceScreen)
                }

                // The image URL is an optional query argument defaulting to an empty string, so
                // the route matches even when none is passed.
                defaultTransitionComposable("KeypadFoundRegisteredUnderCurrentUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}={${KeypadScannerRoutes.DEVICE_IMAGE_URL}}",
                    arguments = listOf(navArgument(KeypadScannerRoutes.DEVICE_IMAGE_URL) { defaultValue = "" })) {
                    MainTheme {
                        // Paints a full-screen background with empty content; the screen composed
                        // next is drawn over it.
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(LocalColors.current.background),
                            content = doNothing0Composable
                        )
                        // The value was Uri-encoded by onRegisteredToCurrentUser; the navigation
                        // library decodes it before it reaches the arguments bundle.
                        val deviceImage = it.arguments?.getString("deviceImageUrl")
                        // An empty serial number is shown when the field is null. Dismissing ends
                        // the activity with a retry-step result.
                        ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen(modifier = Modifier.systemBarsPadding(),
                            deviceImageUrl = deviceImage, deviceSerialNumber = serialNumber ?: "", onShowDeviceDetailsClicked = {
                                val currentSerialNumber = serialNumber
                                if (currentSerialNumber != null) {
                                    // The result arrives asynchronously through the
                                    // redirectController observer registered in onCreate.
                                    redirectViewModel.getActivityRedirectController(currentSerialNumber,
                                        setupResourcesResponse.deviceType?.toAAEDevice())
                                } else {
                                    logger.error("Keypad serial number is null")
                                }
                            }, onDismiss = { retrySetupStep() })
                    }

                }

                defaultTransitionComposable("KeypadFoundRegisteredUnderAnotherUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}={${KeypadScannerRoutes.DEVICE_IMAGE_URL}}",
                    arguments = listOf(navArgument(KeypadScannerRoutes.DEVICE_IMAGE_URL) { defaultValue = "" })) {
                    MainTheme {
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(LocalColors.current.background),
                            content = doNothing0Composable
                        )
                        // Keyed on Unit, so it fires once when the route enters composition: a
                        // keypad registered to another user quits setup with no further screen.
                        LaunchedEffect(Unit) {
                            onQuit()
                        }
                    }
                }
            }

            // Version-1 keypads get the before-registration quit wording; others get the generic
            // one. Dismissing hides the dialog, confirming calls onQuit.
            if (showAlertDialog.value) {
                if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) {
                    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration, {showAlertDialog.value = false}, ::onQuit)
                } else {
                    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetup, {showAlertDialog.value = false}, ::onQuit)
                }
            }
        }
    }

    /**
     * Without a network the scanner is not started and NoNetworkRoute is shown instead; with one,
     * the scanner screen is pushed before the view model begins its scan.
     */
    private fun continueClicked() {
        if (isNetworkConnected(this)) {
            navController.navigate("KeypadScannerScreenHandler")
            scanKeypadViewModel.continueClicked()
        } else {
            navController.navigate("NoNetworkRoute")
        }
    }

    fun getHelpClicked() {
        // Both the nested models and the URL may be null; a null at any level yields null and only
        // an error is logged.
        val url = setupResourcesResponse.appDevices?.webUrlsModel?.keypadSetupModeTroubleShooting
        if (url == null) {
            logger.error("The 'Get Help' link URL on the Register Device screen is null.")
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * This and each get...Text method below pick the version-1 resource when deviceVersion equals
     * KEYPAD_VERSION_1.version and the other resource otherwise. Here the reset code fills the
     * format argument of the chosen string.
     */
    fun getResetCodeMessage(setupResourcesResponse: SetupResourcesResponse, resetCode: String): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_hold_buttons else R.string.grc_hold_buttons
        return getString(id, resetCode)
    }

    /**
     * getTitleText, getSecondaryText and getHelpText resolve to the same resource pair, as do
     * getSubtitleText and getRetryText.
     */
    fun getTitleText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_title_clear_buttons else R.string.pdck_setup_title_hold_button
        return getString(id)
    }

    fun getSubtitleText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_ensure_clean_buttons else R.string.pdck_setup_ensure_no_obstructions_with_period
        return getString(id)
    }

    fun getPrimaryButtonText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_reset_code else R.string.pdck_setup_reset_code
        return getString(id)
    }

    fun getSecondaryText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_title_clear_buttons else R.string.pdck_setup_title_hold_button
        return getString(id)
    }

    fun getErrorTitleText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_error_title else R.string.grc_register_error_oops
        return getString(id)
    }

    fun getBodyText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_public_error_message else R.string.grc_register_error_generic_message
        return getString(id)
    }

    fun getHelpText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_title_clear_buttons else R.string.pdck_setup_title_hold_button
        return getString(id)
    }

    fun getRetryText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_ensure_clean_buttons else R.string.pdck_setup_ensure_no_obstructions_with_period
        return getString(id)
    }

    fun getNoDeviceText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.no_compatible_device_error_description_variant else R.string.no_compatible_device_error_description
        return getString(id)
    }

    fun getExitText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.keypad_setup_exit else R.string.pdck_setup_exit
        return getString(id)
    }

    fun getDescriptionText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.no_compatible_lock_notice_description else R.string.grc_unpaired_keypad_notice_description_redesign
        return getString(id)
    }

    fun getActionText(setupResourcesResponse: SetupResourcesResponse): String {
        val id = if (setupResourcesResponse.deviceVersion == SetupResourcesDeviceVersions.KEYPAD_VERSION_1.version) R.string.no_compatible_lock_notice_action else R.string.grc_unpaired_keypad_notice_action
        return getString(id)
    }

    /**
     * Resets the view model's scan state first, so returning to the register screen starts a fresh
     * scan instead of showing the last outcome.
     */
    fun navigateToRegisterDeviceScreen() {
        scanKeypadViewModel.restartScanState()
        navController.navigate("RegisterDeviceRoute")
    }

    /**
     * Leaves setup entirely by clearing the back stack and opening the keychain screen, without
     * setting a result.
     */
    fun noDeviceExitSetupClicked() {
        LunaIntents.clearStackAndStartKeychainActivity(this)
    }

    /**
     * Every exit path (continue, retry, quit) goes through finish, so each one plays this
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.expand_on_top_enter, R.anim.expand_on_top_exit)
    }

    fun onBleConnectionError() {
        navController.navigate("NoBleConnection")
    }

    /**
     * Builds a fresh CapabilitiesInput of type KEYPAD with the current serial number and passes
     * the found device's BLE address to the caller. The result is RESULT_OK with a CONTINUE_SETUP
     * command, and the activity closes.
     */
    fun onKeypadFound(scanResult: BrabeFenScanResult) {
        val dataProvider = KeypadSetupDataProvider(null,
        CapabilitiesInput(
            deviceType = "KEYPAD",
            serialNumber = serialNumber,
        ), scanResult.device.address, null, null, null)

        BrabeFenUtils.logPandoraSetupKibana(eventType = PandoraSetupEventType.AG_PANDORA_KEYPAD_SCANNING_SUCCESS, input = capabilitiesInput)

        val resultIntent = Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP)
        resultIntent.putExtra("Keypad_Setup_Data_Provider", dataProvider)

        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Stores the reset code before navigating so the linked-keypad screen can read it from this
     * activity.
     */
    fun onLinkedKeypadFound(resetCode: String) {
        BrabeFenUtils.logPandoraSetupKibana(eventType = PandoraSetupEventType.AG_PANDORA_KEYPAD_SCANNING_FAILED_LINKED_LOCK_FOUND, input = capabilitiesInput)
        this.resetCode = resetCode
        scanKeypadViewModel.onLinkedKeypadFound()
        navController.navigate("LinkedKeypadFound")
    }

    /**
     * Tells the view model first, so its state already reflects the outcome when the error route
     * appears.
     */
    fun onMultipleKeypadsFound() {
        BrabeFenUtils.logPandoraSetupKibana(eventType = PandoraSetupEventType.AG_PANDORA_KEYPAD_SCANNING_FAILED_MULTIPLE_DEVICES_FOUND, input = capabilitiesInput)
        scanKeypadViewModel.multipleKeypadsFound()
        navController.navigate("MultipleKeypadsFound")
    }

    /**
     * Same sequence as the other failures: log the event, update the view model, then show the
     * error route.
     */
    fun onNoKeypadFound() {
        BrabeFenUtils.logPandoraSetupKibana(eventType = PandoraSetupEventType.AG_PANDORA_KEYPAD_SCANNING_FAILED_NO_KEYPADS_FOUND, input = capabilitiesInput)
        scanKeypadViewModel.noKeypadFound()
        navController.navigate("NoKeypadFoundRoute")
    }

    /**
     * The image URL is Uri-encoded because it becomes a query value in the route; characters such
     * as '?', '&' or '=' would otherwise break route matching. A missing image becomes an empty
     * string.
     */
    fun onRegisteredToAnotherUser(setupResourcesResponse: SetupResourcesResponse) {
        val deviceImage = setupResourcesResponse.appDevices?.mainImageUrls?.productImage ?: ""
        navController.navigate("KeypadFoundRegisteredUnderAnotherUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}=${Uri.encode(deviceImage)}")
    }

    /**
     * Mirrors onRegisteredToAnotherUser but opens the registered-to-self route, which lets the
     * user open device details.
     */
    fun onRegisteredToCurrentUser(setupResourcesResponse: SetupResourcesResponse) {
        val deviceImage = setupResourcesResponse.appDevices?.mainImageUrls?.productImage ?:""
        navController.navigate("KeypadFoundRegisteredUnderCurrentUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}=${Uri.encode(deviceImage)}")
    }

    /**
     * Returns RESULT_RETRY_SETUP with a RETRY_STEP command, so the caller repeats this setup step.
     */
    private fun retrySetupStep() {
        setResult(IKeypadSetup.RESULT_RETRY_SETUP, Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.RETRY_STEP))
        finish()
    }

    /**
     * Resets scan state, then opens the scanner screen, passing the current route to
     * navigateWithPopUp. Null destination or route is logged and nothing else happens.
     */
    fun retrySetupClicked() {
        scanKeypadViewModel.restartScanState()
        val destination = navController.currentDestination
        if (destination != null) {
            val route = destination.route
            if (route != null) {
                navController.navigateWithPopUp("KeypadScannerScreenHandler", route)
            } else {
                logger.error("retry setup route is null")
            }
        } else {
            logger.error("retry setup destination is null")
        }
    }

    /**
     * Logs the quit confirmation, then returns RESULT_QUIT with a QUIT command and closes the
     * activity.
     */
    private fun onQuit() {
        BrabeFenUtils.logPandoraSetupKibana(eventType = PandoraSetupEventType.AG_PANDORA_QUIT_CONFIRMATION_KEYPAD_SCANNING,
            input = capabilitiesInput)
        setResult(IKeypadSetup.RESULT_QUIT, Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.QUIT))
        finish()
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(KeypadScannerActivity::class.java)
        /**
         * Extra key shared by createIntent and onCreate.
         */
        const val SERIAL_NUMBER_IDENTIFIER = "KeypadScannerActivity: SerialNumberIdentifier"
        /**
         * The two extras written here are the ones onCreate and setupResourcesResponse read; the
         * serial number may be null.
         */
        fun createIntent(context: Context, serialNumber: String?, setupResourcesResponse: SetupResourcesResponse): Intent {
            val intent = Intent(context, KeypadScannerActivity::class.java)
                .putExtra(SERIAL_NUMBER_IDENTIFIER, serialNumber)
                .putExtra("Setup_Resource_Response", setupResourcesResponse)
            return intent
        }
    }
}
