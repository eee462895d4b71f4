/*
 * Hosts the single-device setup as an animated Compose navigation graph that starts at the hub
 * check. Every route's screen shares one activity-scoped ViewModel, built through a Hilt assisted
 * factory from the serial number and universal device id in the launching intent. Screens move
 * between routes with the shared NavController and leave through finishWith, which sets one of the
 * companion's two result codes. The hub setup and multi-device activities go through one launcher,
 * which passes their finish or back-to-scanning code up. The firmware update goes through another
 * launcher that clears the stack to the keychain on return. Both launchers are fields because
 * registerForActivityResult must be called before the activity is started.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.setup.view.WASetupSingleChooseHubScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupSingleDeviceNamedScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleDeviceIntroScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleGuideHubSetupScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleHubCheckScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleRegisterDeviceFinishScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleRegisterDeviceScreen
import com.brabefen.luna.windowactuators.setup.view.WaSetupSingleRegisterFailureScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Adds one scanned window actuator or remote to a hub: checks the user's hubs (none sends to the hub
 * setup, several to a choice), names the device, registers it and offers more devices or the
 * firmware update. The outcome goes back to the caller as the result codes in the companion.
 */
@AndroidEntryPoint
class WindowActuatorSetupSingleDeviceActivity : ComponentActivity() {

    /**
     * Holds the result codes, the intent extra keys and the route names used by the navigation
     * graph below.
     */
    companion object {
        /**
         * handleSetupFinishResult also accepts these values from child activities, so a child that
         * finishes with the same code ends this activity as well.
         */
        const val WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION = 1001
        // Back to qr scanning
        const val WINDOW_ACTUATOR_SINGLE_DEVICE_BACK_QR_ACTION = 1002

        /**
         * The extra keys are private, so createIntent is the only way to supply the serial number
         * and device id.
         */
        private const val SERIAL_NUMBER_KEY = "wa_serial_number"
        private const val UDID_KEY = "wa_serial_udid"

        /** The routes the single-device screens navigate to by name. */
        const val SINGLE_DEVICE_HUB_CHECK = "SINGLE_DEVICE_HUB_CHECK"
        /**
         * The route names are the plain strings that screens pass to navController.navigate.
         */
        const val GUIDE_HUB_SETUP = "GUIDE_HUB_SETUP"
        const val CHOOSE_HUB = "CHOOSE_HUB"
        const val SINGLE_DEVICE_INTRO = "SINGLE_DEVICE_INTRO"
        /**
         * Despite its name, this route shows the screen where the device is named.
         */
        const val CHOOSE_LOCATION = "CHOOSE_LOCATION"
        const val DEVICE_REGISTER = "DEVICE_REGISTER"
        const val DEVICE_REGISTER_FINISH = "DEVICE_REGISTER_FINISH"
        const val DEVICE_REGISTER_FAILURE = "DEVICE_REGISTER_FAILURE"

        @JvmStatic
        fun createIntent(context: Context?, serialNumber: String?, universalDeviceId: String?): Intent =
            Intent(context, WindowActuatorSetupSingleDeviceActivity::class.java)
                .putExtra(SERIAL_NUMBER_KEY, serialNumber)
                .putExtra(UDID_KEY, universalDeviceId)
    }

    /**
     * Read lazily from the launching intent. The first read happens when the ViewModel factory
     * runs.
     */
    private val serialNumber by lazy { intent.getStringExtra(SERIAL_NUMBER_KEY) }

    private val universalDeviceId by lazy { intent.getStringExtra(UDID_KEY) }

    /**
     * withCreationCallback hands the serial number and device id to the assisted factory. The
     * factory only runs when no ViewModel exists yet, so an instance kept across a configuration
     * change is reused without calling create again.
     */
    internal val viewModel: WindowActuatorSetupSingleDeviceViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupSingleDeviceViewModelFactory> { factory ->
                factory.create(serialNumber, universalDeviceId)
            }
        }
    )

    /** The hub setup and the multi-device setup started from here report their finish back through this. */
    private val setupFinishLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { handleSetupFinishResult(it) }

    /** Any return from the firmware update leaves the flow for the keychain. */
    private val otaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored. Whatever the update activity returns, the whole back stack
        // is replaced by the keychain.
        startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs the setup-duration analytics event on each creation, recreation included.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_WA_DURATION)
        setContent {
            val navController = rememberAnimatedNavController()
            // Every run starts at the hub check, which sends the user on to the hub guide, the hub
            // choice or the intro.
            AnimatedNavHost(navController = navController, startDestination = SINGLE_DEVICE_HUB_CHECK) {
                defaultTransitionComposable(route = SINGLE_DEVICE_HUB_CHECK) {
                    // From here on, every screen's quit path ends the activity with the finish
                    // code.
                    WaSetupSingleHubCheckScreen(viewModel, navController, onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) })
                }
                defaultTransitionComposable(route = GUIDE_HUB_SETUP) {
                    // Starts the hub setup as a child activity; its result returns through
                    // setupFinishLauncher.
                    WaSetupSingleGuideHubSetupScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onGotoSetupHubFlow = { launchSetupHub() },
                        onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) },
                    )
                }
                defaultTransitionComposable(route = CHOOSE_HUB) {
                    WASetupSingleChooseHubScreen(viewModel, navController, onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) })
                }
                // onIntent lets the intro screen start an external activity, such as a web page,
                // without leaving this one.
                defaultTransitionComposable(route = SINGLE_DEVICE_INTRO) {
                    WaSetupSingleDeviceIntroScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) },
                        onIntent = { startActivity(it) },
                    )
                }
                defaultTransitionComposable(route = CHOOSE_LOCATION) {
                    WASetupSingleDeviceNamedScreen(
                        activityViewModel = viewModel,
                        title = stringResource(R.string.setup_name_title),
                        subTitle = stringResource(R.string.setup_name_description),
                        primaryButtonText = stringResource(R.string.continue_button),
                        onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) },
                        controller = navController,
                    )
                }
                defaultTransitionComposable(route = DEVICE_REGISTER) {
                    // Try again asks the shared ViewModel to register the same device again,
                    // staying on this route.
                    WaSetupSingleRegisterDeviceScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        // Leaving the registration goes back to naming the device.
                        onAttemptQuitRegistrationClicked = { navController.popBackStack() },
                        onTryAgain = { viewModel.registerDevice() },
                    )
                }
                defaultTransitionComposable(route = DEVICE_REGISTER_FINISH) {
                    // Both actions get the system id of the registration, either to add more
                    // devices through the multi-device flow or to start the firmware update.
                    WaSetupSingleRegisterDeviceFinishScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onGotoMultiSetupFlow = { systemId -> launchMultiDeviceIntro(systemId) },
                        onNavigateToOTA = { systemId -> otaLauncher.launch(WaOtaUpdateActivity.createIntent(this@WindowActuatorSetupSingleDeviceActivity, systemId)) },
                    )
                }
                defaultTransitionComposable(route = DEVICE_REGISTER_FAILURE) {
                    // Try again does not retry here. It ends the activity with the
                    // back-to-scanning code so that the caller can scan a device again.
                    WaSetupSingleRegisterFailureScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onTryAgain = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_BACK_QR_ACTION) },
                        onFinishActivity = { finishWith(WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION) },
                        onWebPageIntent = { startActivity(it) },
                    )
                }
            }
        }
    }

    /**
     * setResult must come before finish so that the caller receives the code.
     */
    private fun finishWith(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    /** The child flows' finish and back-to-scanning codes are passed up; anything else stays here. */
    private fun handleSetupFinishResult(result: ActivityResult) {
        // There is no else branch, so any other code, such as a cancelled child, is ignored and
        // the user stays on the current screen.
        when (result.resultCode) {
            WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FINISH_ACTION, WINDOW_ACTUATOR_SINGLE_DEVICE_BACK_QR_ACTION -> finishWith(result.resultCode)
        }
    }

    /** Without a hub the hub setup runs first, with no serial number and the hub's device id. */
    private fun launchSetupHub() {
        // A finish or back-to-scanning code from the hub setup ends this activity as well, through
        // handleSetupFinishResult.
        setupFinishLauncher.launch(WindowActuatorSetupHubActivity.createIntent(this, null, UniversalDeviceId.WINDOW_ACTUATOR_HUB.value))
    }

    /**
     * Opens the multi-device setup at its intro route for the system that was just registered; its
     * result is handled the same way as the hub setup's.
     */
    private fun launchMultiDeviceIntro(systemId: String) {
        setupFinishLauncher.launch(
            WindowActuatorSetupMultiDeviceActivity.createIntent(this, systemId, WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_INTRO)
        )
    }
}
