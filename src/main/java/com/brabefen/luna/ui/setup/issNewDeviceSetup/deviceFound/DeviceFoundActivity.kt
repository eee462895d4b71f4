/*
 * Reads setup resources, serial number, request code, lock id and setup mode from the launching
 * intent, shows a Compose screen for the found device, and waits for the view model's
 * setupFlowType LiveData to say which setup flow applies. When a flow type arrives, the activity
 * first checks network and, for some lock flows, Bluetooth, and shows an error route if either is
 * missing. Otherwise it launches the matching setup activity or runs an Rx flow. Every launched
 * activity returns through one result launcher, and the requestCode field, set before each launch,
 * decides how onActivityResult treats the result. Rx subscriptions live in a CompositeDisposable
 * that is disposed in onDestroy.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupFlowMetrics
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.common.devicefound.model.DeviceFoundPageOptionalEvents
import com.brabefen.luna.analytics.setup.common.devicefound.model.getButtonClickedEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getCloseClickEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getPageDurationEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getPageExposureEvent
import com.brabefen.luna.analytics.setupDevicesEvent.LogLockDeviceInfo
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.doorpositionsensors.qrentry.SmartOpenerQREntryActivity
import com.brabefen.luna.doorpositionsensors.utils.getAvailableSmartOpeners
import com.brabefen.luna.keypads.setupFlows.KeypadSetupActivity
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.DoorbellRepository
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.ui.setup.SetupStep
import com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks.ModuleCompatibleLockActivity
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.BridgeSetupReskinnedActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupViewModel
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupDeviceActivityResultHandler
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupFlowType
import com.brabefen.luna.ui.setup.lock.SetupDeviceFlows
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view.RemoteFactoryResetActivity
import com.brabefen.luna.ui.setup.reskin.ErrorValidatingSerialNumberScreenNoBle
import com.brabefen.luna.ui.setup.reskin.ErrorValidatingSerialNumberScreenNoNetwork
import com.brabefen.luna.ui.setup.reskin.QuitSetupUtils
import com.brabefen.luna.ui.setup.reskin.QuitType
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.isNetworkConnected
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupHubActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupMultiDeviceActivity
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupSingleDeviceActivity
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * Shows the found device and starts the setup flow that matches its type.
 */
@AndroidEntryPoint
class DeviceFoundActivity : ComponentActivity() {

    companion object {

        private val logger = LoggerFactory.getLogger(DeviceFoundActivity::class.java)

        /**
         * The extra keys written here must match the keys read in onCreate. The requestCode passed
         * in is stored under "issExtraCode" and stays the activity's request code until a launcher
         * overwrites it; lockID defaults to null when callers omit it.
         */
        fun createIntent(
            context: Context,
            setupResources: SetupResourcesResponse?,
            serialNumber: String?,
            requestCode: Int,
            lockID: String? = null,
            setupMode: SetupMode
        ): Intent =
            Intent(context, DeviceFoundActivity::class.java).apply {
                putExtra("DeviceFound_SetupResources", setupResources)
                putExtra("SerialNumber", serialNumber)
                putExtra("issExtraCode", requestCode)
                putExtra("LockID", lockID)
                putExtra("setupMode", setupMode)
            }

        /**
         * Each constant's name is used as its NavHost route string, so renaming a constant also
         * renames the route that navigate calls target. Both error routes send Continue back to
         * DeviceFoundRoute.
         */
        private enum class Route {
            DeviceFoundRoute,
            NoNetworkScreenRoute,
            NoBleScreenRoute
        }
    }

    @Inject
    lateinit var doorbellRepository: DoorbellRepository

    @Inject
    lateinit var setupStep: SetupStep

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * The creation callback runs lazily, on first access to the view model. onCreate assigns
     * setupResources before setupNavHost or observeViewModel touches this delegate, so the factory
     * receives the parsed resources rather than the initial null.
     */
    private val deviceFoundViewModel: DeviceFoundViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DeviceFoundViewModelFactory> { factory ->
                factory.create(setupResources)
            }
        }
    )

    /**
     * Used here only to fetch device capabilities in startLockSetup.
     */
    private val issViewModel: ISSNewDeviceSetupViewModel by viewModels()

    /**
     * Starts at -1, is replaced by the intent's value in onCreate, and is then overwritten by most
     * launchers just before they launch. The compatible lock, keypad activity and smart opener QR
     * entry launches leave it unchanged, so their results are handled with the code the intent
     * carried.
     */
    private var requestCode: Int = -1

    /**
     * Assigned at the end of onCreate and used only by the Rx keypad and bridge flows.
     */
    lateinit var setupDeviceFlow: SetupDeviceFlows

    var serialNumber: String? = null

    var lockId: String? = null

    private var setupResources: SetupResourcesResponse? = null

    /**
     * Mirrors the view model's deviceInstalled LiveData and is sent as isOnboarded in the lock
     * capabilities request.
     */
    private var deviceInstalled: Boolean = false

    /**
     * Replaced in onCreate when the intent carries a setupMode. It is passed to the quit dialogs,
     * the bridge intent and the result handler.
     */
    private var setupMode: SetupMode = SetupMode.AddNewDevice()

    private lateinit var navController: NavHostController

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. Every launch in this class returns through this launcher.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onActivityResult(it)
    }

    /**
     * Holds the most recent keypad or bridge Rx chain. Its subscription is added to disposables so
     * onDestroy can cancel it.
     */
    var completable: Completable = Completable.complete()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the intent has no extras, this whole block is skipped: no content is set and no
        // observers are registered, and only setupDeviceFlow gets assigned.
        intent.extras?.let { bundle ->
            with(Compatibility) {
                setupResources = bundle.getParcelableCompat("DeviceFound_SetupResources", SetupResourcesResponse::class.java)
                // setupMode is read through the intent rather than the bundle, but both use the
                // same extras.
                intent.getParcelableCompat<SetupMode>("setupMode", SetupMode::class.java)?.let {
                    setupMode = it
                }
            }

            // Because let is inline, this return leaves onCreate itself. The request code, serial
            // number and lock id are not read, and setupDeviceFlow is not assigned.
            if (setupResources == null) {
                logger.error("Device Serial Number is null")
                finish()
                return
            }
            // getInt returns 0 when the key is missing.
            requestCode = bundle.getInt("issExtraCode")
            serialNumber = bundle.getString("SerialNumber")
            lockId = bundle.getString("LockID")

            // With a serial number, the metrics event is logged, the UI is composed and the
            // observers are attached. Without one, the activity finishes through the same
            // non-local return as above.
            serialNumber?.let { serialNumber ->
                PandoraSetupFlowMetrics.pandoraSetupFlowMetrics(
                    PandoraSetupEventType.AG_PANDORA_KEYPAD_DEVICE_FOUND_SCREEN_STARTED,
                    CapabilitiesInput(serialNumber = serialNumber)
                )
                // navController is assigned only inside the composition that setContent runs. For
                // that reason observeViewModel checks whether it is initialized before navigating.
                setupNavHost(serialNumber)
                observeViewModel()
            } ?: run {
                logger.error("Device Serial Number is null")
                finish()
                return
            }
        }
        setupDeviceFlow = SetupDeviceFlows(200, null, null)
    }

    /**
     * Builds three routes. Each route keeps its own quit flag and shows the same
     * quit-before-registration dialog.
     */
    private fun setupNavHost(serialNumber: String) {
        setContent {
            // rememberNavController keeps one controller across recompositions, and the field is
            // reassigned to that same instance each time.
            navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = Route.DeviceFoundRoute.name,
            ) {
                defaultTransitionComposable(route = Route.DeviceFoundRoute.name) {
                    // remember keeps the flag for as long as this route stays in composition.
                    // Setting it to true shows the quit dialog below the screen.
                    val quitSetup = remember { mutableStateOf(false) }
                    // Recomputed on every recomposition. The same value picks the screen variant
                    // and the analytics event variants, so the two stay consistent.
                    val shouldShowInstallationOptional = deviceFoundViewModel.shouldShowInstallationOptional(
                        setupResources = setupResources
                    )
                    // When setupResources is null, this route renders only the quit dialog logic.
                    // onCreate has already finished the activity in that case.
                    setupResources?.let { setupResources ->
                        DeviceSetupAnalytic.setDeviceInfo(
                            serialNumber = serialNumber,
                            denomination = setupResources.appDevices?.publicName.orEmpty()
                        )
                        SetupDevicesFlowAnalytic.logSetDeviceInfo(
                            logLockDeviceInfo = LogLockDeviceInfo(
                                serialNumber = serialNumber,
                                denomination = setupResources.appDevices?.publicName.orEmpty(),
                                deviceType = setupResources.deviceType?.name
                            )
                        )
                        val publicIntroductionText = setupResources.publicIntroductionText
                        // The exposure and duration events depend on whether the installation
                        // option is shown and on the device type. The exposure event also uses the
                        // introduction text.
                        TrackPage(
                            getPageExposureEvent(
                                shouldShowInstallationOptional,
                                setupResources.deviceType,
                                publicIntroductionText
                            ),
                            getPageDurationEvent(
                                shouldShowInstallationOptional,
                                setupResources.deviceType
                            ),
                        ) {
                            // The close and continue clicks log an event only when the matching
                            // getter returns non-null. The continue and installed clicks go only
                            // to the view model, and their effects come back to this activity only
                            // through the LiveData observed in observeViewModel.
                            DeviceFoundScreen(
                                onCloseClick = {
                                    quitSetup.value = true
                                    getCloseClickEvent(
                                        shouldShowInstallationOptional,
                                        setupResources.deviceType
                                    )?.let { closeClickEvent ->
                                        DeviceSetupAnalytic.log(event = closeClickEvent)
                                    }
                                },
                                serialNumber = serialNumber,
                                deviceImageUrl = setupResources.deviceBrandedImageURL,
                                deviceName = setupResources.appDevices?.publicName,
                                publicIntroductionText = publicIntroductionText,
                                onContinueClick = { buttonName ->
                                    deviceFoundViewModel.onContinueClicked()
                                    getButtonClickedEvent(
                                        shouldShowInstallationOptional,
                                        setupResources.deviceType,
                                        buttonName
                                    )?.let { buttonClickEvent ->
                                        DeviceSetupAnalytic.log(
                                            event = buttonClickEvent
                                        )
                                    }
                                },
                                onDeviceInstalledClick = { buttonName ->
                                    deviceFoundViewModel.onDeviceInstalledClicked()
                                    DeviceSetupAnalytic.log(
                                        event = DeviceFoundPageOptionalEvents.DeviceFoundPageYaleHomeClicked(
                                            buttonName
                                        )
                                    )
                                },
                                isLoading = deviceFoundViewModel.isLoading(),
                                shouldShowInstallationOptional = shouldShowInstallationOptional
                            )
                        }
                    }
                    // Cancel clears the flag and hides the dialog. Quit calls onQuit, which picks
                    // the exit based on setupMode.
                    if (quitSetup.value) {
                        QuitSetupUtils.QuitBeforeRegistrationDialog(
                            onCancel = { quitSetup.value = false },
                            onQuit = ::onQuit,
                            setupMode = setupMode
                        )
                    }
                }

                // Shown when a flow type arrives while the device is offline. Continue pushes
                // DeviceFoundRoute onto the back stack rather than popping this screen.
                expandBottomToTopTransitionComposable(route = Route.NoNetworkScreenRoute.name) {
                    val quitSetup = remember { mutableStateOf(false) }
                    ErrorValidatingSerialNumberScreenNoNetwork(
                        modifier = Modifier.systemBarsPadding(),
                        onContinueClicked = { navController.navigate(Route.DeviceFoundRoute.name) },
                        onQuit = { quitSetup.value = true }
                    )
                    if (quitSetup.value) {
                        QuitSetupUtils.QuitBeforeRegistrationDialog(
                            onCancel = { quitSetup.value = false },
                            onQuit = ::onQuit,
                            setupMode = setupMode
                        )
                    }
                }

                // Shown for lock and compatible lock flows when Bluetooth is disabled and the
                // entire-flow feature flag is off. Continue works the same way as on the
                // no-network screen.
                expandBottomToTopTransitionComposable(route = Route.NoBleScreenRoute.name) {
                    val quitSetup = remember { mutableStateOf(false) }
                    ErrorValidatingSerialNumberScreenNoBle(
                        modifier = Modifier.systemBarsPadding(),
                        onContinueClicked = { navController.navigate(Route.DeviceFoundRoute.name) },
                        onQuit = { quitSetup.value = true }
                    )
                    if (quitSetup.value) {
                        QuitSetupUtils.QuitBeforeRegistrationDialog(
                            onCancel = { quitSetup.value = false },
                            onQuit = ::onQuit,
                            setupMode = setupMode
                        )
                    }
                }
            }
        }
    }

    /**
     * Every call to finish applies the override transition, including calls from quit handling and
     * the Rx flow callbacks.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            com.brabefen.luna.R.anim.fade_in,
            2130772026
        )
    }

    /**
     * Leaves setup: goes to the Keychain or to the lock's details depending on the quit type, else finishes
     */
    private fun onQuit() {
        // getQuitType derives the exit from setupMode. Keychain clears the stack and opens the
        // keychain, Lock rebuilds the task stack for that lock id, and any other type just
        // finishes this activity.
        when (val quitType = QuitSetupUtils.getQuitType(setupMode)) {
            QuitType.Keychain -> LunaIntents.clearStackAndStartKeychainActivity(this)
            is QuitType.Lock -> LunaIntents.clearActivityStackToHouseLockTaskBuilder(
                this,
                quitType.lockId
            ).startActivities()
            else -> finishActivity()
        }
    }

    private fun observeViewModel() {

        // Caches the flag so startLockSetup can read it synchronously when it builds its request.
        deviceFoundViewModel.deviceInstalled.observe(this) {
            deviceInstalled = it
        }

        // On each emission, the network check comes first and the Bluetooth check second. Both
        // error branches call onDataLoaded before navigating. If navController is not initialized
        // yet, both checks fall through to onSetupFlowTypeChanged.
        deviceFoundViewModel.setupFlowType.observe(this) {

            val isConnected = isNetworkConnected(this)
            if (isConnected.not() && ::navController.isInitialized) {
                deviceFoundViewModel.onDataLoaded()
                navController.navigate(Route.NoNetworkScreenRoute.name)
                return@observe
            }
            // Example: with LOCK_SETUP_FLOW, Bluetooth off and the entire-flow flag off, this goes
            // to NoBleScreenRoute. With the flag on, lock setup starts whatever the Bluetooth
            // state.
            if (!AppFeaturesModel.isLockSetupEntireFlowEnabled() && isBleDisabledFor(it!!) && ::navController.isInitialized) {
                deviceFoundViewModel.onDataLoaded()
                navController.navigate(Route.NoBleScreenRoute.name)
            } else {
                onSetupFlowTypeChanged(it)
            }
        }
    }

    /**
     * Only the lock and compatible lock flows depend on Bluetooth here. Every other type reports
     * false, so those types never see the no-Bluetooth screen.
     */
    private fun isBleDisabledFor(type: SetupFlowType) : Boolean = when (type) {
        SetupFlowType.LOCK_SETUP_FLOW, SetupFlowType.COMPATIBLE_LOCK_FLOW -> BrabeFenBluetoothManager.isBleDisabled()
        else -> false
    }

    /**
     * Dispatches each flow type to its starter. A null or unlisted type throws
     * IllegalStateException. For KEYPAD_SETUP_FLOW, the keypad flag chooses between the
     * activity-based setup (flag on) and the Rx setup (flag off).
     */
    private fun onSetupFlowTypeChanged(type: SetupFlowType?) {
        when (type) {
            SetupFlowType.LOCK_SETUP_FLOW -> {
                startLockSetup(type)
            }
            SetupFlowType.WINDOW_ACTUATOR_HUB_SETUP_FLOW -> {
                startWindowActuatorHubSetup()
            }
            SetupFlowType.WINDOW_ACTUATOR_MULTIPLE_DEVICE_SETUP_FLOW -> {
                startWindowActuatorMultiDeviceSetup()
            }
            SetupFlowType.WINDOW_ACTUATOR_SINGLE_DEVICE_SETUP_FLOW -> {
                startSingleWindowActuatorSetup()
            }
            SetupFlowType.KEYPAD_SETUP_FLOW -> {
                if (AppFeaturesModel.isEnableKeypadSetupFlow()) startKeypadSetup() else startKeypadSetupFlow()
            }
            SetupFlowType.PANDORA_KEYPAD_SETUP_FLOW -> startKeypadSetup()
            SetupFlowType.BRIDGE_V2_SETUP_FLOW -> {
                startBridgeSetup()
            }
            SetupFlowType.DOOR_POSITION_SENSOR_FLOW -> {
                startDoorPositionSensorSetup()
            }
            SetupFlowType.COMPATIBLE_LOCK_FLOW -> startCompatibleLockSetup()
            else -> {
                throw IllegalStateException("Unknown Setup Device Type for serial Number ${type?.name}")
            }
        }
    }

    /**
     * Fetches capabilities through issViewModel and observes the returned LiveData.
     * onCapabilitiesLoaded runs once per emission and launches the lock setup activity on success.
     */
    private fun startLockSetup(setupFlowType: SetupFlowType) {
        // The device type uses toQueryString, while the keypad input uses toString. isOnboarded
        // comes from the cached deviceInstalled value.
        val input = CapabilitiesInput(
            deviceType = AAEDeviceType.LOCK.toQueryString(),
            serialNumber = serialNumber,
            isOnboarded = deviceInstalled
        )
        val deviceCapabilities = issViewModel.getDeviceCapabilities(input)
        deviceCapabilities.observe(this) {
            onCapabilitiesLoaded(setupFlowType, input, it)
        }
    }

    /**
     * Launches with the request code taken from the intent. When the serial number is null,
     * nothing is launched, but onDataLoaded is still called.
     */
    private fun startCompatibleLockSetup() {
        serialNumber?.let {
            val intent = ModuleCompatibleLockActivity.createIntent(this, it, requestCode)
            activityResultLauncher.launch(intent)
        }
        deviceFoundViewModel.onDataLoaded()
    }

    /**
     * Opens keypad setup with a bottom-to-top entry animation. The launch and onDataLoaded both
     * happen only when serialNumber is non-null, and requestCode is left unchanged.
     */
    private fun startKeypadSetup() {
        serialNumber?.let { serialNumber ->
            val input = CapabilitiesInput(deviceType = AAEDeviceType.KEYPAD.toString(), serialNumber = serialNumber)
            val intent = KeypadSetupActivity.createIntent(this, input, setupResources)

            val options = ActivityOptionsCompat.makeCustomAnimation(
                this,
                com.brabefen.luna.R.anim.animation_activity_bottom_to_top,
                com.brabefen.luna.R.anim.animation_activity_exit
            )
            activityResultLauncher.launch(intent, options)
            deviceFoundViewModel.onDataLoaded()
        }
    }

    /**
     * The second value of the emitted pair is passed to setKeypadComplete. Completion finishes the
     * activity, and an error is logged before the activity finishes.
     */
    private fun startKeypadSetupFlow() {
        val disposable = setupDeviceFlow.keypadSetupFlow(this, serialNumber)
        completable = disposable.flatMapCompletable { pair ->
            SetupDeviceUtils.setKeypadComplete(this, pair.second)
            Completable.complete()
        }
        this.disposables.add(completable.subscribe({ finish() }, { onKeypadError(it) }))
    }

    private fun onKeypadError(throwable: Throwable) {
        logger.error("Setup Keypad failed", throwable)
        finish()
    }

    /**
     * With the bridge flag on, requestCode becomes 200 and the reskinned bridge activity is
     * launched. With the flag off, the Rx bridge flow runs. Its provision marker becomes an error
     * so onBridgeError can restart the flow from the provision step.
     */
    private fun startBridgeSetup(startFromProvisionStep: Boolean = false) {
        if (AppFeaturesModel.isBridgeSetupEnabled()) {
            requestCode = 200
            val intent = BridgeSetupReskinnedActivity.newIntent(
                this,
                serialNumber,
                null,
                lockId,
                setupMode
            )
            val options = ActivityOptionsCompat.makeCustomAnimation(
                this,
                com.brabefen.luna.R.anim.animation_activity_bottom_to_top,
                com.brabefen.luna.R.anim.animation_activity_exit
            )
            activityResultLauncher.launch(intent, options)
        } else {
            val disposableSingle =
                setupDeviceFlow.bridgeV2SetupFlow(this, lockId, serialNumber, null, startFromProvisionStep)
            // Example: if the pair's second value equals "START_FROM_PROVISION_ACTION", the
            // completable fails with that message, and onBridgeError calls startBridgeSetup(true).
            // Any other value is saved through setBridgeComplete, and the activity finishes.
            completable = disposableSingle.flatMapCompletable { pair ->
                if (pair.second == "START_FROM_PROVISION_ACTION") {
                    Completable.error(Throwable("START_FROM_PROVISION_ACTION"))
                } else {
                    SetupDeviceUtils.setBridgeComplete(this, pair.second)
                    Completable.complete()
                }
            }
            this.disposables.add(completable.subscribe({ finish() }, { onBridgeError(it) }))
        }
    }

    private fun onBridgeError(throwable: Throwable) {
        // This string must match the message built in startBridgeSetup exactly, or the restart is
        // replaced by logging and finishing.
        if (throwable.message == "START_FROM_PROVISION_ACTION") {
            startBridgeSetup(startFromProvisionStep = true)
        } else {
            logger.error("Setup bridge failed", throwable)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels any keypad or bridge chain still running, so its callbacks cannot call
        // finish after the activity is destroyed.
        this.disposables.dispose()
    }

    private fun startDoorPositionSensorSetup() {
        // If any smart opener is available, lock setup opens as a door position sensor with
        // requestCode 1100. Otherwise the QR entry screen opens and requestCode is left unchanged.
        if (getAvailableSmartOpeners().isNotEmpty()) {
            requestCode = 1100
            val input = CapabilitiesInput(
                deviceType = "DOOR_POSITION_SENSOR",
                serialNumber = serialNumber
            )
            val intent = SetupLockActivity.createIntent(this, input)
            activityResultLauncher.launch(intent)
        } else {
            logger.warn("NoAvailableDevices")
            val intent = SmartOpenerQREntryActivity.createIntent(this)
            activityResultLauncher.launch(intent)
        }
        deviceFoundViewModel.onDataLoaded()
    }

    private fun startWindowActuatorHubSetup() {
        // Each window actuator starter sets its own request code (1101, 1103, 1102) before
        // launching, so the result handler can tell the flows apart. The multi-device flow is the
        // only one that gets no serial number.
        requestCode = 1101
        val intent = WindowActuatorSetupHubActivity.createIntent(this, serialNumber, null)
        activityResultLauncher.launch(intent)
        deviceFoundViewModel.onDataLoaded()
    }

    private fun startSingleWindowActuatorSetup() {
        logger.debug("setupWindowActuatorSingleDevice sn: $serialNumber")
        requestCode = 1103
        val intent = WindowActuatorSetupSingleDeviceActivity.createIntent(this, serialNumber, null)
        activityResultLauncher.launch(intent)
        deviceFoundViewModel.onDataLoaded()
    }

    private fun startWindowActuatorMultiDeviceSetup() {
        requestCode = 1102
        val intent = WindowActuatorSetupMultiDeviceActivity.createIntent(this)
        activityResultLauncher.launch(intent)
        deviceFoundViewModel.onDataLoaded()
    }

    /**
     * Every launched activity's result arrives here. The requestCode in effect is the one set by
     * the most recent launcher, or the intent's value if that launcher did not set one.
     */
    private fun onActivityResult(result: ActivityResult) {
        // A lock setup that found only owned locks goes on to the remote factory reset of those locks.
        if (requestCode == SetupDeviceActivityResultHandler.LOCK_SETUP_REQUEST_CODE &&
            result.resultCode == SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET
        ) {
            startRemoteFactoryReset(result.data)
            return
        }
        // All other results go to the shared handler with the current requestCode and setupMode.
        SetupDeviceActivityResultHandler.handleISSDeviceSetupActivity(
            this,
            requestCode,
            result.resultCode,
            result.data,
            setupMode
        )
    }

    /**
     * Only LOCK_SETUP_FLOW continues on success, and any other type is just logged. A failure is
     * logged and nothing is launched. In every case onDataLoaded runs afterwards.
     */
    private fun onCapabilitiesLoaded(type: SetupFlowType, input: CapabilitiesInput, result: AuResult<*>) {
        when (result) {
            is AuResult.Success -> {
                when (type) {
                    SetupFlowType.LOCK_SETUP_FLOW -> {
                        startLockSetupActivity(input)
                    }
                    else -> logger.error("Invalid Setup Flow Type")
                }
            }
            is AuResult.Failure -> {
                logger.error("Error Getting Lock Capabilities due to ${result.error}")
            }
        }
        deviceFoundViewModel.onDataLoaded()
    }

    private fun startRemoteFactoryReset(data: Intent?) {
        // After this switch, the reset activity's result no longer matches the lock setup check in
        // onActivityResult, so it goes to the shared handler.
        requestCode = SetupDeviceActivityResultHandler.REMOTE_FACTORY_RESET_REQUEST_CODE
        // A missing data intent or a missing lock list becomes an empty list, and the serial
        // number extra may be null.
        val intent = RemoteFactoryResetActivity.createIntent(
            this,
            data?.getStringExtra(RemoteFactoryResetActivity.EXTRAS_SERIAL_NUMBER),
            data?.getStringArrayListExtra(RemoteFactoryResetActivity.EXTRAS_SCANNED_LOCK_LIST) ?: arrayListOf()
        )
        activityResultLauncher.launch(intent)
    }

    private fun startLockSetupActivity(capabilitiesInput: CapabilitiesInput) {
        // Uses 1100, the same code the door position sensor path sets before launching
        // SetupLockActivity.
        requestCode = 1100
        val intent = SetupLockActivity.createIntent(this, capabilitiesInput)
        activityResultLauncher.launch(intent)
    }

    /**
     * Called by onQuit for quit types other than Keychain and Lock, and goes through the
     * overridden finish with its transition.
     */
    private fun finishActivity() {
        finish()
    }
}
