package com.brabefen.luna.windowactuators.setup

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
 * Hosts the hub setup flow as one Compose navigation graph and reports the outcome to its caller
 * through the result codes in the companion.
 */
@AndroidEntryPoint
class WindowActuatorSetupHubActivity : Hilt_WindowActuatorSetupHubActivity() {

    companion object {

        /**
         * The tag is the simple class name; the log lines below also spell it out.
         */
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorSetupHubActivity::class.java.simpleName)
        /**
         * Used both as this activity's own result code and as the child result that triggers it,
         * so callers and children share one value.
         */
        const val WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION: Int = 1001
        const val WINDOW_ACTUATOR_HUB_SETUP_BACK_QR_ACTION: Int = 1002

        /**
         * Returned only when lockSetupLauncher comes back for a setup that was started with a
         * lockId.
         */
        const val WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_RESULT_CODE: Int = 2
        const val WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_REQUEST_CODE: Int = 1101

        /**
         * Must match the {wa_hub_online} placeholder in the HUB_REGISTER_FINISH route and the
         * navArgument name below; renaming only one side leaves the argument at its default.
         */
        const val WA_HUB_ONLINE = "wa_hub_online"
        /**
         * Must match the {support_Omni_Hub} placeholder in the HUB_REGISTER_FINISH route; the case
         * of the letters counts.
         */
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
     * Read lazily so the intent is touched only on first use, which happens when the ViewModel
     * factory runs after the activity has its intent.
     */
    private val serialNumber by lazy {
        intent.getStringExtra("wa_serial_number")
    }

    private val udId by lazy {
        intent.getStringExtra("wa_serial_udid")
    }

    private val lockId by lazy {
        intent.getStringExtra("com.brabefen.lock_extras_key")
    }

    /**
     * The factory is called only when the ViewModel is first created. The serial number, udId and
     * lockId it gets come from the intent at that moment and are kept across configuration
     * changes.
     */
    private val viewModel: WindowActuatorSetupHubViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<WindowActuatorSetupHubViewModelFactory> { factory ->
                factory.create(
                    serialNumber = serialNumber,
                    udId = udId,
                    lockId = lockId
                )
            }
        }
    )

    /**
     * Launchers are registered as property initializers, so registration happens before the
     * activity is started, as the Activity Result API requires.
     */
    private val setupFinishLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION) {
                LOG.info("WindowActuatorSetupHubActivity receive from multiple setup result: WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION")
                this@WindowActuatorSetupHubActivity.setSetupFinishResult()
            } else {
                LOG.info("WindowActuatorSetupHubActivity receive from multiple setup result code: ${result.resultCode}")
            }
        }

    private val lockSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The child's result is ignored. With a lockId the caller gets result code 2 and this
            // activity closes. Without one it starts the keychain intent and does not call finish
            // here.
            if (lockId != null) {
                setResult(WINDOW_ACTUATOR_HUB_SETUP_COMPLETED_RESULT_CODE)
                finish()
            } else {
                startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
            }
        }

    fun setSetupFinishResult() {
        // Sets the result before finish so the caller sees 1001.
        setResult(WINDOW_ACTUATOR_HUB_SETUP_FINISH_ACTION)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every onCreate, including recreation after a configuration change.
        SetupDeviceFlowAnalytic.setEvent(SetupDeviceFlowEvent.SETUP_HUB_DURATION)

        setContent {
            val navController = rememberAnimatedNavController()

            AnimatedNavHost(
                navController = navController,
                startDestination = routesMap.getValue(HUB_GUIDE),
                builder = {
                    defaultTransitionComposable(
                        route = routesMap.getValue(HUB_GUIDE),
                        content = {
                            val hubViewModel = getSharedViewModel<WindowActuatorSetupHubViewModel>()

                            SetupGuideScreenContent(
                                getSharedViewModel<WindowActuatorSetupHubViewModel>(),
                                hubViewModel.guideScreenState.collectAsStateWithLifecycle().value,
                                { /* close action */ finish() },
                                { /* scan qr code success */
                                    // The scanned text is split on ';' and indexed by
                                    // DemoHubQRCodeParser positions, so it must hold more fields
                                    // than the larger index or the lookup throws. A null scan
                                    // result skips onScanSuccess entirely.
                                    it?.split(";")?.let {
                                        viewModel.onScanSuccess(
                                            this@WindowActuatorSetupHubActivity,
                                            it[DemoHubQRCodeParser.UDID_INDEX],
                                            it[DemoHubQRCodeParser.SN_CODE_INDEX]
                                        )
                                    }
                                },
                                addGateway = {
                                    Navigator(navController).openLunaBrowser(
                                        this@WindowActuatorSetupHubActivity,
                                        brandedUrlCreator.getUrl(FeaturesWebPage.LUNA_HELP)
                                    )
                                }
                            )
                        }
                    )
                    expandBottomToTopTransitionComposable(
                        route = routesMap.getValue(SCAN_ERROR),
                        arguments = listOf(
                            navArgument("scan_error_type") {
                                // The path segment must be the exact name of a ScanErrorType
                                // constant. It is read back with getSerializable because enum
                                // arguments are stored as Serializable.
                                type = NavType.EnumType(ScanErrorType::class.java)
                            }
                        ),
                        content = {
                            val scanErrorType = it.arguments?.getSerializable("scan_error_type") as? ScanErrorType

                            scanErrorType?.let {
                                // Draws only when the argument parsed to a ScanErrorType;
                                // otherwise this destination shows nothing.
                                getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                    ScanErrorScreen(
                                        getSharedViewModel<WindowActuatorSetupHubViewModel>(),
                                        scanErrorType
                                    ) {
                                        navController.popBackStack()
                                    }
                                }
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(MULTIPLE_HUBS),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // Each hub action proceeds only while the other hub type is
                                // offline. When online, a card is enabled only if the other hub
                                // type is offline; when offline, every card is enabled.
                                MultipleHubsFoundScreen(
                                    backAction = { navController.popBackStack() },
                                    luiHubAction = { if (!viewModel.isOmniOxHubOnline()) viewModel.luiHubQRScanAction(true) },
                                    omniHubAction = { if (!viewModel.isLuiHubOnline()) viewModel.omniHubQRScanAction(true) },
                                    isShouldEnableCard = if (viewModel.isOnline()) {
                                        { if (it == LUI_HUB) !viewModel.isOmniOxHubOnline() else !viewModel.isLuiHubOnline() }
                                    } else {
                                        { true }
                                    },
                                    viewModel = viewModel
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(SETUP_WIFI),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                WiFiIntroScreen(
                                    getSharedViewModel(),
                                    { navController.popBackStack() },
                                    { navController.navigateToWiFiListRoute() }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(WIFI_LIST),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                WiFiListScreen(
                                    {
                                        Navigator(navController).openWifiSettingsPage()
                                    },
                                    { navController.navigateToWifiFailureRoute(it) },
                                    { navController.navigateToWifiNameRoute() },
                                    getWifiList = { viewModel.wifiList.collectAsStateWithLifecycle().value },
                                    connectWifiClick = {
                                        clearCurrentFragmentAnimation()

                                        if (viewModel.isOnline() && (!viewModel.isLuiHubOnline() || !viewModel.isOmniOxHubOnline())) {
                                            // Online with at least one hub type still offline
                                            // sends the user to choose a hub first.
                                            // jumpWhenFinishRegister is set so that screen knows
                                            // it came from here.
                                            navController.navigateToMultipleHubsRoute(jumpWhenFinishRegister = true)
                                        } else {
                                            // Off that branch, only WifiState.Enabled moves on to
                                            // the password screen; any other state leaves the user
                                            // on the list.
                                            if (it == WifiState.Enabled) {
                                                navController.navigateToInputPasswordRoute(it, null)
                                            }
                                        }
                                    },
                                    networkNameForSSID = {
                                        navController.navigateToInputPasswordRoute(WifiState.Enabled, it)
                                    },
                                    showWifiSettingsDialog = {
                                        this@WindowActuatorSetupHubActivity.showOpenWiFiSettingsDialog(
                                            {
                                                Navigator(navController).openWifiSettingsPage()
                                            }
                                        )
                                    },
                                    networkAddedToConnectionList = { navController.navigateToWifiFailureRoute(it) },
                                    isConnectingToHub = { viewModel.connectingToHub },
                                    viewModel = getSharedViewModel()
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(INPUT_PASSWORD),
                        arguments = listOf(
                            navArgument("wa_network_name") {
                                // networkName can be null only if the entry has no arguments at
                                // all.
                                type = NavType.StringType
                                defaultValue = ""
                            }
                        ),
                        content = {
                            val networkName = it.arguments?.getString("wa_network_name")

                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                PasswordScreen(
                                    {
                                        Navigator(navController).popBackStack(
                                            { popBackStack() },
                                            {
                                                clearCurrentFragmentAnimation()
                                                // navigate pushes a new WIFI_LIST entry rather than
                                                // returning to an existing one.
                                                navController.navigate(routesMap.getValue(WIFI_LIST))
                                            }
                                        )
                                    },
                                    { viewModel.updateDebugMessageState(true) },
                                    {
                                        clearCurrentFragmentAnimation()
                                        navController.navigateToFinishRegisterRoute()
                                    },
                                    { navController.navigateToWifiFailureRoute() },
                                    networkName,
                                    viewModel = getSharedViewModel()
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(DEVICE_LOCATION),
                        content = {
                            val chooseLocationViewModel = getSharedViewModel<ChooseLocationViewModel>()
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // Choosing an existing location stores the typed name before
                                // opening CHOOSE_HOUSE. Creating a custom location passes the
                                // current custom name on.
                                DeviceLocationScreen(
                                viewModel = getSharedViewModel(),
                                chooseLocationViewModel = chooseLocationViewModel,
                                updateButtonState = { isEnabled -> chooseLocationViewModel.isNextButtonEnable = isEnabled },
                                backToPreviousPage = { navController.popBackStack() },
                                nextStep = {
                                    clearCurrentFragmentAnimation()
                                    navController.navigateToFinishRegisterRoute()
                                },
                                navigationToSelectExistingLocation = { deviceName ->
                                    chooseLocationViewModel.updateCustomName(deviceName)
                                    navController.navigateToChooseHouseRoute()
                                },
                                navigation = { navController.navigateToCreateCustomLocationRoute(chooseLocationViewModel.customName) }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(CHOOSE_HOUSE),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // Passing true makes CREATE_HOUSE pop back here after a house is
                                // created instead of going to the finish screen.
                                ChooseHouseScreen(
                                    chooseLocationViewModel = getSharedViewModel(),
                                    backPage = { navController.popBackStack() },
                                    navigatorToCreateHouse = {
                                        navController.navigateToCreateHouseRoute(true)
                                    },
                                    nextStep = { navController.navigateToFinishRegisterRoute() },
                                    selectHouseCell = {
                                        getSharedViewModel<ChooseLocationViewModel>().updateSelectHouseId(it)
                                    }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(CREATE_HOUSE),
                        arguments = listOf(
                            navArgument("wa_need_back") { type = NavType.BoolType }
                        ),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // The false fallback covers only missing arguments. The route
                                // always carries the flag, because the argument has no default.
                                val needBack = it.arguments?.getBoolean("wa_need_back") ?: false

                                // The gateway check always passes here and pager scrolling is off,
                                // because this screen stands alone in the hub flow.
                                CreateHouseScreen(
                                    viewModel = getSharedViewModel(),
                                    updateNextButtonEnable = { isEnable ->
                                        getSharedViewModel<ChooseLocationViewModel>().isNextButtonEnable = isEnable
                                    },
                                    isPagerScroll = false,
                                    backToPreviousPage = { navController.popBackStack() },
                                    createHomeSuccess = { newHouse ->
                                        viewModel.createNewHouse()
                                        getSharedViewModel<ChooseLocationViewModel>().updateSelectHouseId(newHouse.id)
                                        if (needBack) {
                                            // Set when opened from CHOOSE_HOUSE, so the user
                                            // returns there with the new house already selected.
                                            navController.popBackStack()
                                        } else {
                                            navController.navigateToFinishRegisterRoute()
                                        }
                                    },
                                    hasConnectedGatewayDevice = { true }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(CREATE_CUSTOM_LOCATION),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // A custom location clears the selected house to EMPTY_VALUE and
                                // then pops back to DEVICE_LOCATION, keeping that entry (inclusive
                                // = false).
                                CreateCustomLocationScreen(
                                    viewModel = getSharedViewModel<CreateCustomLocationViewModel>(),
                                    selectLocation = { location ->
                                        getSharedViewModel<ChooseLocationViewModel>().updateCustomName(
                                            location
                                        )
                                        getSharedViewModel<ChooseLocationViewModel>().updateSelectHouseId(EMPTY_VALUE)
                                        navController.popBackStack(
                                            routesMap.getValue(DEVICE_LOCATION),
                                            inclusive = false
                                        )
                                    },
                                    updateNextButtonEnable = {
                                        getSharedViewModel<ChooseLocationViewModel>().isNextButtonEnable = it
                                    },
                                    backToPreviousPage = {
                                        navController.popBackStack()
                                    })
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(HUB_ILLEGAL_DEVICE),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // Finishes without setResult, so the caller receives
                                // RESULT_CANCELED.
                                SetupInvalidDeviceErrorScreen(
                                    { this@WindowActuatorSetupHubActivity.finish() }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(HUB_REGISTER_FAILURE),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                SetupDeviceNotFoundScreen(
                                onBack = { navController.popBackStack() },
                                onNeedHelp = { Navigator(navController).openLunaBrowser(this@WindowActuatorSetupHubActivity, brandedUrlCreator.getUrl(FeaturesWebPage.LUNA_HELP)) }
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(WIFI_NAME),
                        content = {
                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // The network name, SSID and broadcast flag are forwarded
                                // unchanged to the password route.
                                WiFiNamePopup(
                                    { netName, ssid, isSSIDBroadcast -> navController.navigateToInputPasswordRoute(netName, ssid, isSSIDBroadcast) },
                                    viewModel = getSharedViewModel()
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(WIFI_FAILURE),
                        arguments = listOf(navArgument("wa_wifi_failure_type") { type = NavType.IntType }),
                        content = {
                            val wifiFailureType = it.arguments?.getInt("wa_wifi_failure_type") ?: NETWORK_ERROR_TYPE

                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                // dismissDialog pops to SETUP_WIFI and clears connectingToHub so a
                                // new attempt can begin. goInputPassword pops to INPUT_PASSWORD so
                                // the password can be re-entered. finishStep goes to the finish
                                // screen with HUB_GUIDE as the pop-up-to point.
                                WiFiFailurePopup(
                                    dismissDialog = {
                                        clearCurrentFragmentAnimation()
                                        navController.popBackStack(
                                            routesMap.getValue(SETUP_WIFI),
                                            inclusive = false
                                        )

                                        viewModel.connectingToHub = false
                                    },
                                    goInputPassword = {
                                        clearCurrentFragmentAnimation()
                                        navController.popBackStack(
                                            routesMap.getValue(INPUT_PASSWORD),
                                            inclusive = false
                                        )
                                    },
                                    finishStep = {
                                        clearCurrentFragmentAnimation()

                                        navController.navigate(
                                            route = routesMap.getValue(HUB_REGISTER_FINISH),
                                            popUpToLocationId = routesMap.getValue(HUB_GUIDE),
                                            contain = false
                                        )
                                    }, wifiFailureType = wifiFailureType,
                                    viewModel = getSharedViewModel()
                                )
                            }
                        }
                    )
                    defaultTransitionComposable(
                        route = routesMap.getValue(HUB_REGISTER_FINISH),
                        arguments = listOf(
                            navArgument(WA_HUB_ONLINE) {
                                // Query arguments after '?' are optional, so defaults are
                                // required. For example
                                // "HUB_REGISTER_FINISH/?wa_hub_online=false&support_Omni_Hub=true"
                                // gives offline with Omni support, and "HUB_REGISTER_FINISH/"
                                // gives online without it.
                                type = NavType.BoolType
                                defaultValue = true
                            },
                            navArgument(SUPPORT_OMNI_HUB) {
                                // With no query value the Omni branch in the finish callback never
                                // runs, so MULTIPLE_HUBS is not offered.
                                type = NavType.BoolType
                                defaultValue = false
                            },
                        ),
                        content = {
                            val isHubOnline = it.arguments?.getBoolean(WA_HUB_ONLINE) ?: true
                            val isSupportOmniHub = it.arguments?.getBoolean(SUPPORT_OMNI_HUB) ?: false

                            getSharedViewModel<WindowActuatorSetupHubViewModel>().SetupDebugMessageContainer {
                                RegisterHubFinishScreen(
                                    {
                                        viewModel.checkAuthorizedAndSyncHouses {
                                            clearCurrentFragmentAnimation()

                                            // MULTIPLE_HUBS opens only when the hub is online and
                                            // Omni support is on. In every other case this
                                            // callback ends after the sync with no navigation.
                                            if (isHubOnline && isSupportOmniHub) {
                                                navController.navigateToMultipleHubsRoute()
                                            }
                                        }
                                    },
                                    { viewModel.isTheFirstHubCompletelySet(it) },
                                    isHubOnline = isHubOnline,
                                    isSupportOmniHub = isSupportOmniHub
                                )
                            }
                        }
                    )
                }
            )
        }
    }

}
