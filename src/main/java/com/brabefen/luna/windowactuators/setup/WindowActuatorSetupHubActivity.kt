/*
 * Runs the window actuator hub setup as one activity whose screens are Compose destinations in an
 * animated navigation graph, starting at the hub guide. The launching intent carries a serial
 * number, a udid and an optional lock id. These are read lazily and handed to the view model
 * through Hilt's creation callback the first time the view model is accessed. Every destination
 * builds its own route object from this activity, and all but one also get the nav controller, so
 * screens can move between routes and call back here to quit, finish or start the two result
 * launchers. The caller receives either the finish action code or, after lock setup with a lock
 * id, the completed result code.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.model.setup.ScanErrorType
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupHubRoute
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupHubRoute.*
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt injects brandedUrlCreator during super.onCreate, so the field must not be read before
 * onCreate has started.
 */
@AndroidEntryPoint
class WindowActuatorSetupHubActivity : ComponentActivity() {

    companion object {

        /**
         * The logger is named by the class's simple name.
         */
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorSetupHubActivity::class.java.simpleName)
        /**
         * This code is both set as this activity's result and compared against a child's result in
         * setupFinishLauncher, so a finish reported by a child passes on up to this activity's
         * caller.
         */
        const val WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION: Int = 1001
        const val WINDOW_ACTUATOR_HUB_SETUP_BACK_QR_ACTION: Int = 1002

        /**
         * Returned to the caller only by lockSetupLauncher, and only when a lock id was supplied.
         */
        const val WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_RESULT_CODE: Int = 2
        const val WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_REQUEST_CODE: Int = 1101

        /**
         * These two strings are both the query parameter names inside the HUB_REGISTER_FINISH
         * pattern and the nav argument names declared for it, so they must stay equal to the
         * placeholders in that pattern.
         */
        const val WA_HUB_ONLINE = "wa_hub_online"
        const val SUPPORT_OMNI_HUB = "support_Omni_Hub"
        const val WA_HOUSE_ID = "wa_house_id"
        const val HOUSE_ID_KEY = "houseId"

        @JvmStatic
        fun createIntent(context: Context?, serialNumber: String?, udId: String?, lockId: String? = null): Intent {
            return Intent(context, WindowActuatorSetupHubActivity::class.java).apply {
                putExtra("wa_serial_number", serialNumber)
                putExtra("wa_serial_udid", udId)
                putExtra("com.brabefen.lock_extras_key", lockId)
            }
        }

        // Unknown routes fall back to the hub guide screen
        val routesMap: Map<WindowActuatorSetupHubRoute, String> = hashMapOf(
            HUB_GUIDE to "HUB_GUIDE",
            SCAN_ERROR to "SCAN_ERROR/{scan_error_type}",
            MULTIPLE_HUBS to "MULTIPLE_HUBS",
            DEVICE_LOCATION to "DEVICE_LOCATION",
            CREATE_CUSTOM_LOCATION to "CREATE_CUSTOM_LOCATION",
            HUB_ILLEGAL_DEVICE to "HUB_ILLEGAL_DEVICE",
            HUB_REGISTER_FAILURE to "HUB_REGISTER_FAILURE",
            CHOOSE_HOUSE to "CHOOSE_HOUSE",
            CREATE_HOUSE to "CREATE_HOUSE/{wa_need_back}",
            SETUP_WIFI to "SETUP_WIFI",
            WIFI_LIST to "WIFI_LIST",
            WIFI_NAME to "WIFI_NAME",
            WIFI_FAILURE to "WIFI_FAILURE/{wa_wifi_failure_type}",
            INPUT_PASSWORD to "INPUT_PASSWORD/{wa_network_name}",
            HUB_REGISTER_FINISH to "HUB_REGISTER_FINISH/?wa_hub_online={wa_hub_online}&support_Omni_Hub={support_Omni_Hub}"
        ).withDefault { "HUB_GUIDE" }
    }

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * The value is lazy because the intent is not available until the activity is attached. It is
     * read on first access, by the view model factory or by getSerialNumber.
     */
    private val intentSerialNumber by lazy {
        intent.getStringExtra("wa_serial_number")
    }

    private val udId by lazy {
        intent.getStringExtra("wa_serial_udid")
    }

    /**
     * A null value here means the flow was started without a lock, which changes what happens when
     * lock setup returns.
     */
    internal val lockId by lazy {
        intent.getStringExtra("com.brabefen.lock_extras_key")
    }

    /**
     * The extras producer runs only when the view model is first created in this activity's
     * ViewModelStore. After a configuration change the existing instance is reused, keeping the
     * serial, udid and lock id it was first created with.
     */
    internal val viewModel: WindowActuatorSetupHubViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupHubViewModelFactory> { factory ->
                factory.create(
                    serialNumber = intentSerialNumber,
                    udId = udId,
                    lockId = lockId
                )
            }
        }
    )

    /**
     * The launcher is registered in a property initializer so that registration happens before the
     * activity is started, as the Activity Result API requires.
     */
    internal val setupFinishLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION) {
                LOG.info("WindowActuatorSetupHubActivity receive from multiple setup result: WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION")
                this@WindowActuatorSetupHubActivity.setSetupFinishResult()
            } else {
                LOG.info("WindowActuatorSetupHubActivity receive from multiple setup result code: ${result.resultCode}")
            }
        }

    /**
     * The callback ignores the returned result code. Any return from lock setup takes one of the
     * two branches below, depending only on whether a lock id was passed in.
     */
    internal val lockSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (lockId != null) {
                // With a lock id, the caller gets result code 2 and this activity closes.
                setResult(WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_RESULT_CODE)
                finish()
            } else {
                // Without a lock id, the intent built by LunaIntents is started instead, and this
                // code does not finish the activity itself.
                startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
            }
        }

    /**
     * Route objects receive only the activity, so they read the intent's serial number through
     * this method.
     */
    fun getSerialNumber(): String? = intentSerialNumber

    /** Leaving the flow from any of its screens: the hub leaves search mode and the activity closes. */
    fun onQuitSetup() {
        // The search-off message is sent before finish so it goes out while the activity and its
        // view model are still live.
        viewModel.sendSearchOff()
        finish()
    }

    fun setSetupFinishResult() {
        // The caller that started this activity for a result sees 1001, the same code
        // setupFinishLauncher matches on.
        setResult(WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The event is set on every onCreate, including each recreation after a configuration
        // change.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_HUB_DURATION)

        setContent {
            // The nav controller is remembered across recompositions, and the same instance is
            // passed to every destination below.
            val navController = rememberAnimatedNavController()

            AnimatedNavHost(
                navController = navController,
                startDestination = routesMap.getValue(HUB_GUIDE),
                builder = {
                    defaultTransitionComposable(route = routesMap.getValue(HUB_GUIDE)) {
                        // Each destination creates a fresh route object every time its composable
                        // runs, wrapping this activity and the nav controller.
                        SetupGuideRouteContent(this@WindowActuatorSetupHubActivity, navController).SetupGuideScreen(this, it)
                    }
                    expandBottomToTopTransitionComposable(
                        route = routesMap.getValue(SCAN_ERROR),
                        arguments = listOf(
                            navArgument("scan_error_type") {
                                // The path segment is parsed by enum constant name; a segment that
                                // matches no ScanErrorType constant fails to parse.
                                type = NavType.EnumType(ScanErrorType::class.java)
                            }
                        )
                    ) {
                        ScanErrorDestination(this@WindowActuatorSetupHubActivity, navController).renderScanError(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(MULTIPLE_HUBS)) {
                        MultipleHubsFoundRoute(this@WindowActuatorSetupHubActivity, navController).renderMultipleHubsFound(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(SETUP_WIFI)) {
                        WiFiIntroRoute(this@WindowActuatorSetupHubActivity, navController).renderWiFiIntro(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(WIFI_LIST)) {
                        WiFiListRoute(this@WindowActuatorSetupHubActivity, navController).renderWiFiList(this, it)
                    }
                    defaultTransitionComposable(
                        route = routesMap.getValue(INPUT_PASSWORD),
                        arguments = listOf(
                            navArgument("wa_network_name") {
                                type = NavType.StringType
                                // If the network name is absent, the screen receives an empty
                                // string.
                                defaultValue = ""
                            }
                        )
                    ) {
                        WiFiPasswordRoute(this@WindowActuatorSetupHubActivity, navController).renderWiFiPasswordInput(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(DEVICE_LOCATION)) {
                        DeviceLocationRoute(this@WindowActuatorSetupHubActivity, navController).renderDeviceLocation(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(CHOOSE_HOUSE)) {
                        ChooseHouseRouteContent(this@WindowActuatorSetupHubActivity, navController).HouseSelectionScreen(this, it)
                    }
                    defaultTransitionComposable(
                        route = routesMap.getValue(CREATE_HOUSE),
                        arguments = listOf(
                            navArgument("wa_need_back") { type = NavType.BoolType }
                        )
                    ) {
                        CreateHouseRouteContent(this@WindowActuatorSetupHubActivity, navController).CreateHouseScreen(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(CREATE_CUSTOM_LOCATION)) {
                        CreateLocationRouteContent(this@WindowActuatorSetupHubActivity, navController).CreateLocationScreen(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(HUB_ILLEGAL_DEVICE)) {
                        // Only the activity is passed here, so this screen has no nav controller
                        // to move within the graph.
                        IllegalDeviceRouteContent(this@WindowActuatorSetupHubActivity).IllegalDeviceScreen(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(HUB_REGISTER_FAILURE)) {
                        // Unlike the other destinations, this constructor takes the nav controller
                        // first and the activity second.
                        DeviceRegistrationFailureDestination(navController, this@WindowActuatorSetupHubActivity).renderDeviceRegistrationFailure(this, it)
                    }
                    defaultTransitionComposable(route = routesMap.getValue(WIFI_NAME)) {
                        WifiNameDestination(this@WindowActuatorSetupHubActivity, navController).renderWifiNameScreen(this, it)
                    }
                    defaultTransitionComposable(
                        route = routesMap.getValue(WIFI_FAILURE),
                        arguments = listOf(navArgument("wa_wifi_failure_type") { type = NavType.IntType })
                    ) {
                        WifiFailureDestination(this@WindowActuatorSetupHubActivity, navController).renderWifiFailure(this, it)
                    }
                    defaultTransitionComposable(
                        route = routesMap.getValue(HUB_REGISTER_FINISH),
                        arguments = listOf(
                            navArgument(WA_HUB_ONLINE) {
                                type = NavType.BoolType
                                // Both query parameters are optional. For example, navigating to
                                // "HUB_REGISTER_FINISH/" yields hub online true and omni support
                                // false, while "HUB_REGISTER_FINISH/?wa_hub_online=false" yields
                                // false and false.
                                defaultValue = true
                            },
                            navArgument(SUPPORT_OMNI_HUB) {
                                type = NavType.BoolType
                                defaultValue = false
                            },
                        )
                    ) {
                        RegisterHubFinishDestination(this@WindowActuatorSetupHubActivity, navController).renderRegisterHubFinish(this, it)
                    }
                }
            )
        }
    }

}
