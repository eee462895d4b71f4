/*
 * Hosts the camera onboarding navigation graph and the two dialogs that sit above it. The start
 * route comes from the view model: re-onboarding begins at the Wi-Fi intro, and otherwise the
 * camera's setup flow status picks the route. Dialog flags and Wi-Fi credentials are kept as
 * remembered State objects. The same objects are handed to several screens, so a change made on
 * one screen is seen by this host and by the other screens. Screens move between each other
 * through string routes. The failure route takes an integer argument, which navigateToWifiFailure
 * builds.
 */
package com.brabefen.luna.cameras.onboarding

import wifi.WifiCredentials

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.brabefen.luna.R
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

import org.slf4j.LoggerFactory

/**
 * Its only use in this file is navigateToWifiFailure, which logs here when an error is not a
 * CameraWifiProvisioningError.
 */
private val logger = LoggerFactory.getLogger("CameraOnboardNavHost")

/**
 * Navigation host for the camera onboarding flow.
 *
 * @param cameraOnboardViewModel View model of the camera onboarding flow.
 */
@Composable
fun CameraOnboardNavHost(
    cameraOnboardViewModel: CameraOnboardViewModel,
    universalDeviceSetupViewModel: UniversalDeviceSetupViewModel = hiltViewModel(),
    serialNumber: String,
    onQuitRegistrationConfirmed: () -> Unit,
    onSetupSuccess: () -> Unit,
) {


    // The controller is remembered across recompositions, and every destination receives this same
    // instance to navigate.
    val navController = rememberNavController()
    // The fallback name is always resolved, so an invalid serial number fails early.
    val fallbackCameraName = getFallbackPublicCameraName(serialNumber)
    // For a serial such as "AB123456" this is "3456"; it becomes the second part of the suggested
    // name on the name_device screen. takeLast returns the whole serial when it is shorter than 4
    // characters.
    val last4Digits = serialNumber.takeLast(4)
    val setupResources = cameraOnboardViewModel.setupResources
    // Falls back to an empty string when the setup resources, their device data or the image URL
    // are missing, so screens always receive a non-null String.
    val productImage =
        setupResources?.appDevices?.mainImageUrls?.productImage
            ?: ""
    // A public name from the setup resources wins; the serial-derived fallback is used only when
    // the resources give none.
    val publicCameraName = setupResources?.appDevices?.publicName ?: fallbackCameraName
    val wifiSetupTitle = stringResource(R.string.wifi_setup_current_network_title)
    // The State object itself, not its value, is kept so it can be passed to child routes that set
    // it. The delegated var below reads and writes that same object.
    val showQuitConfirmationAlertDialogState = remember { mutableStateOf(false) }
    var showQuitConfirmationAlertDialog by showQuitConfirmationAlertDialogState
    val showErrorAlertDialogState = remember { mutableStateOf(false) }
    var showErrorAlertDialog by showErrorAlertDialogState
    // Starts with three empty strings and is shared by the network list, manual SSID and password
    // destinations, so values entered on one screen are visible on the next.
    val wifiCredentials = remember { mutableStateOf(WifiCredentials("", "", "")) }

    // These are passed on as State objects rather than values. Destinations then read the latest
    // onboarding data and provisioning state when they recompose, and collection follows this
    // composable's lifecycle.
    val onBoardingDataState = cameraOnboardViewModel.onBoardingDataStateFlow.collectAsStateWithLifecycle()
   val wifiProvisioningState = cameraOnboardViewModel.wifiProvisioningState.collectAsStateWithLifecycle()
    // If anything in this block throws, for example while mapping the setup flow, the flow starts
    // at device_intro instead of crashing.
    val startDestination =
        try {
            if (cameraOnboardViewModel.reonboarding) {
                "wifi_setup_intro"
            } else {
                // Both ownership cases lead to the same already-registered screen; only an
                // Available camera gets the device intro.
                when (CameraDeviceStatus.from(setupResources?.setupFlow)) {
                    CameraDeviceStatus.OwnedBySelf -> "device_already_registered"
                    CameraDeviceStatus.OwnedBySomeone -> "device_already_registered"
                    CameraDeviceStatus.Available -> "device_intro"
                }
            }

        } catch (e: Exception) {
            "device_intro"
        }
    // The dialog is drawn next to the NavHost rather than inside a destination, so any screen
    // holding the shared state can raise it. Quit clears the flag before calling the callback, so
    // the dialog is gone even if the host stays composed.
    if (showQuitConfirmationAlertDialog) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { showQuitConfirmationAlertDialog = false },
            onQuit = {
                showQuitConfirmationAlertDialog = false
                onQuitRegistrationConfirmed()
            }
        )
    }
    // Raised through the state passed to NameEntryContent. The left button only hides the dialog.
    // The right button ends registration through the same callback as a confirmed quit and leaves
    // the flag set.
    if (showErrorAlertDialog) {
        PelneTroAlertDialog(
            message = stringResource(R.string.device_registration_failed_error_message),
            title = stringResource(R.string.device_registration_failed_error_title),
            rightButtonText = stringResource(R.string.schedule_button),
            leftButtonText = stringResource(R.string.cancel_button),
            onLeftClick = { showErrorAlertDialog = false },
            onRightClick = { onQuitRegistrationConfirmed() }
        )
    }

    // Keyed on the serial, so the view model is told once per serial value and told again only if
    // a different serial is passed in. It runs after the first composition, not before it.
    LaunchedEffect(serialNumber) {
        cameraOnboardViewModel.setCameraSerial(serialNumber)
    }

    // Every route string used by the screens' navigate calls must match one of the destinations
    // registered below, or navigation to it fails.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.fillMaxSize(),
    ) {


        // Already registered.
        defaultTransitionComposable("device_already_registered") {
            CameraAlreadySetupScreen(productImage, serialNumber, onQuitRegistrationConfirmed).Content(this, it)
        }

        // App Intro
        defaultTransitionComposable("device_intro") {
            DeviceFoundScreen(
                response = setupResources,
                serialNumber = serialNumber,
                productImage = productImage,
                title = wifiSetupTitle,
                controller = navController,
                onBack = onQuitRegistrationConfirmed
            ).Content(this, it)
        }
        // Device registration.
        defaultTransitionComposable("registration_entry") {
            // The serial number is passed as the device name for registration.
            RegisterDeviceRoute(
                setupViewModel = universalDeviceSetupViewModel,
                navController = navController,
                deviceName = serialNumber,
                quitDialogShown = showQuitConfirmationAlertDialogState
            ).Content(this, it)
        }

        // Choose a house during onboarding.
        defaultTransitionComposable("choose_house") {
            ChooseHouseRoute(
                cameraViewModel = cameraOnboardViewModel,
                navController = navController,
                onBack = onQuitRegistrationConfirmed
            ).Content(this, it)
        }

        // Create a house during onboarding.
        defaultTransitionComposable("create_house") {
            CreateHouseRoute(
                navController = navController,
                setupViewModel = universalDeviceSetupViewModel,
                cameraViewModel = cameraOnboardViewModel,
                showSpinner = showQuitConfirmationAlertDialogState
            ).Content(this, it)
        }

        // Choose a location during onboarding.
        defaultTransitionComposable("choose_device_location") {
            ChooseLocationRoute(
                navController = navController,
                cameraViewModel = cameraOnboardViewModel,
                cameraData = onBoardingDataState,
                showSpinner = showQuitConfirmationAlertDialogState
            ).Content(this, it)
        }

        // Choose a name during onboarding.
        defaultTransitionComposable("name_device") {
            // The name field is pre-filled from the public camera name and the last four
            // characters of the serial.
            with(
                NameInputContent(
                    firstPart = publicCameraName,
                    secondPart = last4Digits,
                    navController = navController,
                    viewModel = cameraOnboardViewModel,
                    quitDialogShown = showQuitConfirmationAlertDialogState
                )
            ) { Content(it) }
        }

        // 0.2) App Wifi Permission Setup
        defaultTransitionComposable("wifi_setup_intro") {
            with(
                WifiSetupPermissionsContent(
                    cameraOnboardViewModel = cameraOnboardViewModel,
                    onFallback = onQuitRegistrationConfirmed,
                    navController = navController
                )
            ) { Content(it) }
        }

        // middle step where App search for camera device in area
        defaultTransitionComposable("scan_for_Camera") {
            with(
                CameraWifiScanContent(
                    cameraOnboardViewModel = cameraOnboardViewModel,
                    navController = navController,
                    universalSetupViewModel = universalDeviceSetupViewModel,
                    firstId = serialNumber,
                    secondId = productImage,
                )
            ) { Content(it) }
        }

        // Wifi network selection.
        defaultTransitionComposable("wifi_setup_network_list") {
            // Receives the provisioning state, the onboarding data and the shared credentials, so
            // the chosen network is carried forward to the password step.
            WifiSetupContent(
                model = cameraOnboardViewModel,
                controller = navController,
                onClose = onQuitRegistrationConfirmed,
                setupViewModel = universalDeviceSetupViewModel,
                deviceName = serialNumber,
                provisioningState = wifiProvisioningState,
                onboardingData = onBoardingDataState,
                wifiCredentials = wifiCredentials
            ).wifiSetupContent(this, it)

        }

        // Enter the Wifi network name manually.
        defaultTransitionComposable("wifi_setup_enter_ssid") {
            // Writes the typed SSID into the shared credentials and can raise the host's error
            // dialog through the state it receives.
            NameEntryContent(
                controller = navController,
                errorDialogShown = showErrorAlertDialogState,
                wifiCredentials = wifiCredentials
            ).nameEntryContent(this, it)


        }

        // 1.3) Enter Wifi Password
        defaultTransitionComposable("wifi_setup_enter_password") {
            // Reads the same credentials that the network list or SSID entry filled in.
            WifiPasswordDestination(
                provisioningState = wifiProvisioningState,
                navController = navController,
                onBack = onQuitRegistrationConfirmed,
                viewModel = cameraOnboardViewModel,
                wifiCredentials = wifiCredentials
            ).WifiPasswordContent(this, it)
        }

        // 2.0) OTA Phase
        defaultTransitionComposable("ota_progress") {
            OtaProgressDestination(
                provisioningState = wifiProvisioningState,
                navController = navController,
                serial = productImage
            ).OtaProgressContent(this, it)
        }

        // 3.0.1) Wifi Network Success
        defaultTransitionComposable("wifi_setup_complete") {
            // onSetupSuccess is passed as the re-onboarding completion callback, so the host's
            // caller is told when re-onboarding finishes here.
            InstallGuideDestination(
                viewModel = cameraOnboardViewModel,
                onReonboardingComplete = onSetupSuccess,
                navController = navController,
                serial = productImage,
            ).InstallGuideContent(this, it)
        }

        // 3.1) Installation Instructions
        defaultTransitionComposable("installation_guide_entry") {
            InstallInstructionsScreen(
                serialNumber = serialNumber,
                onClose = onSetupSuccess
            ).Content(this, it)
        }

        // Final handling of WifiSetup errors.
        defaultTransitionComposable(
            "wifi_setup_failure/{wifi.failure.type.arg}",
            arguments = listOf(navArgument("wifi.failure.type.arg") {
                // The path segment is parsed as an Int, so only integer failure values, such as
                // those built by navigateToWifiFailure, match this route.
                this.type = NavType.IntType
            })
        ) {
            WifiFailureScreen(
                model = cameraOnboardViewModel,
                setupViewModel = universalDeviceSetupViewModel,
                controller = navController,
                serialNumber = serialNumber,
                onBack = onQuitRegistrationConfirmed,
            ).Content(this, it)
        }
    }
}

/**
 * Turns a provisioning failure into the failure route by putting the failure type's value in the
 * path. For example, a type whose value is 3 navigates to "wifi_setup_failure/3". Each failure
 * maps to exactly one route.
 */
internal fun navigateToWifiFailure(
    navController: NavController,
    failure: CameraOnboardViewModel.WifiProvisioningState.Failure,
) {
    when (val error = failure.error) {
        is CameraWifiProvisioningError -> {
            navController.navigate("wifi_setup_failure/${error.failureType.value}")
        }

        else -> {
            logger.warn("Onboarding failed for an unknown error")
            navController.navigate("wifi_setup_failure/${WifiFailureType.WIFI_OTHER_ERROR.value}")
        }
    }
}

/**
 * Extracts the public facing name for an eagle camera based on its serial number.
 */
@Composable
private fun getFallbackPublicCameraName(serialNumber: String): String {
    // Reading LocalContext is why this helper must be @Composable.
    val context = LocalContext.current
    // A serial shorter than 2 characters throws IllegalArgumentException here, and that exception
    // fails the host's composition.
    require(serialNumber.length >= 2) { "The length of an Eagle camera's serial number should be greater than or equal to 2" }
    // Only the first two characters select the default name. A prefix matching none of the three
    // device codes throws, even when the setup resources already provide a public name.
    return when (serialNumber.take(2)) {
        DeviceCode.EAGLE_DOORBELL.value -> context.getString(R.string.view_beacon_doorbell_default_camera_name)
        DeviceCode.EAGLE_INDOOR.value -> context.getString(R.string.view_beacon_indoor_default_camera_name)
        DeviceCode.EAGLE_OUTDOOR.value -> context.getString(R.string.view_beacon_outdoor_default_camera_name)
        else -> throw IllegalArgumentException("Invalid Eagle Cam serial provided: $serialNumber")
    }
}
