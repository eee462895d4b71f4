/*
 * Runs the multi-device window actuator setup flow as one activity whose screens are Compose
 * navigation destinations. Callers build the launch intent with createIntent, which carries an
 * optional system id and a starting route. The activity reads both lazily, passes the system id to
 * the Hilt view model factory, and starts the nav host at the route's mapped string. Every
 * destination shares the same activity view model and nav controller. The flow ends by returning
 * one of two result codes to the caller, or by clearing the stack to a house or keychain screen;
 * hub setup and OTA run as child activities through result launchers.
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
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowEvent
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.CHOOSE_DEVICE
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.CHOOSE_HUB
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.DEVICE_REGISTER
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.DEVICE_REGISTER_FAILURE
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.DEVICE_REGISTER_FAILURE_LIST
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.DEVICE_REGISTER_FINISH
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.GUIDE_HUB_SETUP
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_DEVICE_CHECK
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_HUB_CHECK
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_INTRO
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_NO_DEVICE
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.setup.view.WASetupChooseDeviceScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupChooseHubScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupGuideHubSetupScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupMultiDeviceCheckScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupMultiDeviceIntroScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupMultiDeviceNoDeviceScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupMultiHubCheckScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupRegisterDeviceFailedListScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupRegisterDeviceFinishScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupRegisterDeviceScreen
import com.brabefen.luna.windowactuators.setup.view.WASetupRegisterFailureScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Screens never finish the activity themselves; they call the lambdas passed in here, which set a
 * result code and finish, or start other activities.
 */
@AndroidEntryPoint
class WindowActuatorSetupMultiDeviceActivity : ComponentActivity() {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorSetupMultiDeviceActivity::class.java.simpleName)

        const val HOUSE_ID_KEY = "houseId"
        /**
         * Extra key under which createIntent stores the route as a Serializable and the route
         * property reads it back.
         */
        private const val ROUTE_ID_KEY = "wa_route_id"
        /**
         * Extra key for the optional system id. It is internal, so it is visible anywhere in the
         * module.
         */
        internal const val SYSTEM_ID_KEY = "wa_system_id"
        /**
         * Serves both as the nav argument name and as the query placeholder in the
         * DEVICE_REGISTER_FAILURE route string, so the two must stay equal.
         */
        const val ERROR_INFO = "error_info"
        // Back to qr scanning
        const val WINDOW_ACTUATOR_MULTI_DEVICE_BACK_QR_ACTION = 1002

        const val WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_COMPLETED_REQUEST_CODE = 1102
        /**
         * Result code set before almost every finish in this activity. handleSetupFinishResult
         * also forwards it when the hub setup child activity returns it.
         */
        const val WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION = 1001

        /**
         * Maps each route constant to its nav route string. Every entry but one is the constant's
         * name; the failure route appends an optional query argument, so
         * "DEVICE_REGISTER_FAILURE?error_info=timeout" yields "timeout" and a bare
         * "DEVICE_REGISTER_FAILURE" yields null. withDefault only affects getValue: a constant
         * missing from the map resolves to the hub check route instead of throwing.
         */
        val routesMap: Map<WindowActuatorSetupMultiDeviceRoute, String> = hashMapOf(
            DEVICE_REGISTER_FAILURE to "$DEVICE_REGISTER_FAILURE?$ERROR_INFO={$ERROR_INFO}",
            MULTI_DEVICE_HUB_CHECK to MULTI_DEVICE_HUB_CHECK.name,
            GUIDE_HUB_SETUP to GUIDE_HUB_SETUP.name,
            CHOOSE_HUB to CHOOSE_HUB.name,
            MULTI_DEVICE_INTRO to MULTI_DEVICE_INTRO.name,
            MULTI_DEVICE_NO_DEVICE to MULTI_DEVICE_NO_DEVICE.name,
            MULTI_DEVICE_DEVICE_CHECK to MULTI_DEVICE_DEVICE_CHECK.name,
            CHOOSE_DEVICE to CHOOSE_DEVICE.name,
            DEVICE_REGISTER to DEVICE_REGISTER.name,
            DEVICE_REGISTER_FINISH to DEVICE_REGISTER_FINISH.name,
            DEVICE_REGISTER_FAILURE_LIST to DEVICE_REGISTER_FAILURE_LIST.name,
        ).withDefault { MULTI_DEVICE_HUB_CHECK.name }

        /**
         * The route defaults to hub check. A null systemId is still written as an extra and is
         * read back as null. The context is handed straight to the Intent constructor.
         */
        @JvmStatic
        fun createIntent(
            context: Context?,
            systemId: String? = null,
            route: WindowActuatorSetupMultiDeviceRoute = MULTI_DEVICE_HUB_CHECK
        ) =
            Intent(
                context,
                WindowActuatorSetupMultiDeviceActivity::class.java
            ).putExtra(SYSTEM_ID_KEY, systemId)
                .putExtra(ROUTE_ID_KEY, route)
    }

    /**
     * Requires the ROUTE_ID_KEY extra, because the cast is to a non-null type; createIntent always
     * sets it. The first read happens in onCreate when the start destination is resolved.
     */
    private val route: WindowActuatorSetupMultiDeviceRoute by lazy {
        intent?.getSerializableExtra(ROUTE_ID_KEY) as WindowActuatorSetupMultiDeviceRoute
    }

    /**
     * Null when the extra is absent or was written as null. It is first read when the view model
     * is created.
     */
    private val systemId by lazy { intent?.getStringExtra(SYSTEM_ID_KEY) }

    /**
     * Hilt-assisted creation: the creation callback hands the factory the system id, so the view
     * model is built with it. The view model is created once for the activity's view model store
     * and survives configuration changes, so later recreations reuse the first system id.
     */
    private val viewModel: WindowActuatorSetupMultiDeviceViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupMultiDeviceViewModelFactory> { factory ->
                factory.create(systemId)
            }
        }
    )

    /**
     * Registered during construction, because result launchers must be registered before the
     * activity reaches STARTED. It carries the hub setup activity launched by launchSetupHub.
     */
    val setupFinishLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            handleSetupFinishResult(it)
        }

    /**
     * Every OTA result, whatever its result code, goes to handleOtaResult.
     */
    private val otaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleOtaResult(it)
    }

    @OptIn(ExperimentalAnimationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, so the duration event is set again after recreation.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_WA_DURATION)
        setContent {
            // Remembered across recompositions; all destinations below navigate with this single
            // controller.
            val navController = rememberAnimatedNavController()
            // With createIntent's default route, this resolves to "MULTI_DEVICE_HUB_CHECK". An
            // explicit route is looked up the same way.
            AnimatedNavHost(
                navController = navController,
                startDestination = routesMap.getValue(route)
            ) {
                // Multi Device Hub Check
                defaultTransitionComposable(route = routesMap.getValue(MULTI_DEVICE_HUB_CHECK)) {
                    WASetupMultiHubCheckScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
                // Guide Hub Setup
                defaultTransitionComposable(route = routesMap.getValue(GUIDE_HUB_SETUP)) {
                    // launchSetupHub starts the hub setup activity for a result. When that
                    // activity returns, handleSetupFinishResult decides whether this activity
                    // closes too.
                    WASetupGuideHubSetupScreen(
                        viewModel = viewModel,
                        navController = navController,
                        launchSetupHub = { launchSetupHub() },
                        closeWithResult = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
                defaultTransitionComposable(route = routesMap.getValue(CHOOSE_HUB)) {
                    WASetupChooseHubScreen(
                        multiDeviceViewModel = viewModel,
                        navControllerMulti = navController,
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
                // Multi Device Intro
                defaultTransitionComposable(route = routesMap.getValue(MULTI_DEVICE_INTRO)) {
                    // Starts the given intent as a plain activity, without waiting for a result,
                    // so this flow stays where it is underneath.
                    WASetupMultiDeviceIntroScreen(
                        viewModel,
                        navController,
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        },
                        onIntent = { startActivity(it) }
                    )
                }
                // Multi Device No Device
                defaultTransitionComposable(route = routesMap.getValue(MULTI_DEVICE_NO_DEVICE)) {
                    WASetupMultiDeviceNoDeviceScreen(
                        viewModel,
                        navController,
                        closeWithResult = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
                // Multi Device Check
                defaultTransitionComposable(route = routesMap.getValue(MULTI_DEVICE_DEVICE_CHECK)) {
                    WASetupMultiDeviceCheckScreen(
                        viewModel,
                        navController,
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
                // Choose Device
                defaultTransitionComposable(route = routesMap.getValue(CHOOSE_DEVICE)) {
                    WASetupChooseDeviceScreen(
                        viewModel,
                        navController,
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        },
                        onIntent = { startActivity(it) }
                    )
                }
                // Registering Device
                defaultTransitionComposable(route = routesMap.getValue(DEVICE_REGISTER)) {
                    // No exit callback is passed, so this screen can only leave by navigating
                    // through the controller.
                    WASetupRegisterDeviceScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                    )
                }
                // Register Finished
                defaultTransitionComposable(route = routesMap.getValue(DEVICE_REGISTER_FINISH)) {
                    // The screen supplies a system id, which launchOta passes to the OTA activity.
                    // Its result then clears the stack in handleOtaResult.
                    WASetupRegisterDeviceFinishScreen(
                        activityViewModel = viewModel,
                        controller = navController,
                        onNavigateToOTA = { launchOta(it) }
                    )
                }
                defaultTransitionComposable(route = routesMap.getValue(DEVICE_REGISTER_FAILURE_LIST)) {
                    // Backing out of the failed-device list goes to onFailedListBack, not to the
                    // previous nav destination.
                    WASetupRegisterDeviceFailedListScreen(
                        model = viewModel,
                        controller = navController,
                        function = { onFailedListBack() }
                    )
                }
                // The argument is a nullable string, so navigating without the query is valid and
                // errorInfo is then null.
                defaultTransitionComposable(
                    route = routesMap.getValue(DEVICE_REGISTER_FAILURE),
                    arguments = listOf(
                        navArgument(ERROR_INFO) {
                            type = NavType.StringType
                            nullable = true
                        }
                    )
                ) { theBackStackEntry ->
                    val errorInfo = theBackStackEntry.arguments?.getString(ERROR_INFO)
                    // onTryAgain is the only exit from the nav graph that returns the back-to-QR
                    // code. Every other exit returns the finish code.
                    WASetupRegisterFailureScreen(
                        model = viewModel,
                        info = errorInfo,
                        onTryAgain = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_BACK_QR_ACTION)
                            finish()
                        },
                        onFinishActivity = {
                            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                            finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * Passes the hub setup child's result on to this activity's caller. Any other code, such as
     * RESULT_CANCELED when the user backs out, leaves this activity open on its current screen.
     */
    private fun handleSetupFinishResult(result: ActivityResult) {
        when (result.resultCode) {
            WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION -> {
                setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
                finish()
            }
            WINDOW_ACTUATOR_MULTI_DEVICE_BACK_QR_ACTION -> {
                setResult(WINDOW_ACTUATOR_MULTI_DEVICE_BACK_QR_ACTION)
                finish()
            }
        }
    }

    private fun handleOtaResult(result: ActivityResult) {
        // The house id comes from the hub the view model currently holds as selected. It is null
        // when no hub is selected.
        val houseId = viewModel.obtainSelectHubInfo()?.houseId

        // Null and empty ids are treated the same: both fall back to the keychain stack.
        if (!houseId.isNullOrEmpty()) {
            LunaIntents.clearActivityStackToHouseTaskBuilder(this, houseId).startActivities()
        } else {
            startActivity(
                LunaIntents.clearActivityStackToKeychainIntent(this@WindowActuatorSetupMultiDeviceActivity)
            )
        }
    }

    /**
     * Unlike handleOtaResult, this checks only for null. An empty house id still goes to the house
     * task builder, and only a missing hub or id returns the finish code to the caller.
     */
    private fun onFailedListBack() {
        val houseId = viewModel.obtainSelectHubInfo()?.houseId
        houseId?.let {
            LunaIntents.clearActivityStackToHouseTaskBuilder(this, houseId).startActivities()
        } ?: run {
            setResult(WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION)
            finish()
        }
    }
    /**
     * The second argument is null, and the third is the hub entry of UniversalDeviceId. The
     * launcher routes the child's result to handleSetupFinishResult.
     */
    private fun launchSetupHub() {
        setupFinishLauncher.launch(
            WindowActuatorSetupHubActivity.createIntent(
                this,
                null,
                UniversalDeviceId.WINDOW_ACTUATOR_HUB.value
            )
        )
    }

    /**
     * The system id comes from the register finish screen's callback. The result arrives in
     * handleOtaResult.
     */
    private fun launchOta(systemId: String) {
        otaLauncher.launch(
            WaOtaUpdateActivity.createIntent(context = this, systemId = systemId)
        )
    }
}
