/*
 * Moves the setup through the Step enum. startStep records the current step, then either launches
 * that step's activity through the single result launcher or, for the two in-activity steps,
 * switches the Compose content through composeStep. onStepResult takes the data provider the
 * finished step returns, works out its command, and picks the next step by enum order. The
 * connect-to-lock and firmware nav hosts rejoin the chain through onKeypadConnected and
 * startStep(ENTRY_CODE). completeSetup and quit set the activity result and finish.
 */
package com.brabefen.luna.keypads.setupFlows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModel
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModelFactory
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.keypads.connectToLock.views.AddKeypadToLockScreen
import com.brabefen.luna.keypads.connectToLock.views.ConnectKeypadToLockSuccessScreen
import com.brabefen.luna.keypads.connectToLock.views.ErrorCommunicationFailedScreen
import com.brabefen.luna.keypads.connectToLock.views.ErrorConnectToLockScreen
import com.brabefen.luna.keypads.connectToLock.views.KeypadConnectToLockScreenHandler
import com.brabefen.luna.keypads.connectToLock.views.SelectLockScreen
import com.brabefen.luna.keypads.fingerPrintScanner.FingerPrintScannerActivity
import com.brabefen.luna.keypads.installInstructions.PandoraInstallInstructionsActivity
import com.brabefen.luna.keypads.keypadScanSetup.KeypadScannerActivity
import com.brabefen.luna.keypads.keypadUpdate.view.KeypadNeedToUpdateScreen
import com.brabefen.luna.keypads.keypadUpdate.view.KeypadUpToDateScreen
import com.brabefen.luna.keypads.keypadUpdate.view.KeypadUpdateRoutes
import com.brabefen.luna.keypads.keypadUpdate.view.KeypadUpdateSuccessScreen
import com.brabefen.luna.keypads.keypadUpdate.view.KeypadUpdatingScreen
import com.brabefen.luna.keypads.keypadUpdate.viewModel.KeypadUpdatingViewModel
import com.brabefen.luna.keypads.keypadUpdate.viewModel.KeypadUpdatingViewModelFactory
import com.brabefen.luna.keypads.permission.NearbyDevicesPermissionRequestActivity
import com.brabefen.luna.keypads.setupComplete.KeypadSetupCompleteActivity
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.EmptyScreen
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupResourcesViewModel
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.ui.setup.setupSteps.EntryCodeSetupActivity
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs the keypad setup, one step after the other: the nearby-devices permissions, finding the keypad, connecting it
 * to one of the user's locks and updating its firmware (both shown here), its entry code, a fingerprint (keypads
 * that read them), the installation guide and the closing screen. Each step hands back its
 * [IKeypadSetup.KeypadSetupResultCommand]: go on, try the step again, start the whole setup again or quit; the
 * [KeypadSetupDataProvider] goes from step to step. Quitting ends with [IKeypadSetup.RESULT_QUIT], a setup that
 * reached its end with [IKeypadSetup.RESULT_SUCCESSFUL_SETUP].
 */
@AndroidEntryPoint
class KeypadSetupActivity : AppCompatActivity(), IKeypadSetup {

    /**
     * Declaration order is the flow order, because CONTINUE_SETUP starts entries[ordinal + 1].
     * Moving or adding an entry changes the flow. COMPLETE must stay last, since it is
     * special-cased so the index never runs past the end.
     */
    enum class Step { PERMISSIONS, SCAN, CONNECT_TO_LOCK, FIRMWARE_UPDATE, ENTRY_CODE, FINGERPRINT, INSTALL_INSTRUCTIONS, COMPLETE }

    /**
     * Read once from the intent. If it is missing, a default CapabilitiesInput is used, so
     * serialNumber can be null.
     */
    private val capabilitiesInput: CapabilitiesInput by lazy {
        Compatibility.getParcelableCompat(intent, EXTRA_CAPABILITIES_INPUT, CapabilitiesInput::class.java) ?: CapabilitiesInput()
    }

    /**
     * Comes from the intent or is loaded in onCreate; resources() swaps in an empty response while
     * this is null.
     */
    private var setupResources: SetupResourcesResponse? = null
    /**
     * Set in onCreate, then replaced by each provider a step returns and by onKeypadConnected.
     * Later steps read the lock and house from it.
     */
    private var dataProvider: KeypadSetupDataProvider? = null
    /**
     * The step whose result is awaited. It stays null until the first step starts; until then
     * onStepResult ignores results and the resources observer acts on them.
     */
    private var step: Step? = null
    /**
     * Compose-observable copy of step, holding only CONNECT_TO_LOCK or FIRMWARE_UPDATE; for every
     * other step it is null and an empty screen sits behind the launched activity.
     */
    private val composeStep = mutableStateOf<Step?>(null)

    private val resourcesViewModel: SetupResourcesViewModel by viewModels()

    /**
     * The creation callback runs on first access, so the view model gets the serial number as it
     * is at that moment.
     */
    private val connectViewModel: KeypadConnectToLockViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<KeypadConnectToLockViewModel.Factory> {
            it.create(keypadSerialNumber())
        }
    })

    private val keypadResourcesViewModel: KeypadResourcesViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<KeypadResourcesViewModelFactory> {
            // The factory takes a non-null String, so a missing serial number becomes "".
            it.create(keypadSerialNumber().orEmpty())
        }
    })

    /**
     * Created on first access, which happens inside FirmwareUpdateNavHost after onKeypadConnected
     * has set lockID. If it were touched earlier, it would be created with "" as the lock id.
     */
    private val updatingViewModel: KeypadUpdatingViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<KeypadUpdatingViewModelFactory> {
            it.create(dataProvider?.lockID.orEmpty())
        }
    })

    /**
     * One launcher serves every step. It is registered during construction, as the Activity Result
     * API requires it to be before the activity starts.
     */
    private val stepLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onStepResult)

    /**
     * Builds the first data provider, picks the content from composeStep and, on a fresh start
     * only, begins the flow, loading the resources first if needed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with only capabilitiesInput; the other fields stay null until steps fill them in.
        dataProvider = KeypadSetupDataProvider(null, capabilitiesInput, null, null, null, null)
        setupResources = Compatibility.getParcelableCompat(intent, EXTRA_SETUP_RESOURCES, SetupResourcesResponse::class.java)
        setContent {
            // Recomposes whenever startStep changes composeStep, so each nav host enters and
            // leaves composition with its step.
            when (composeStep.value) {
                Step.CONNECT_TO_LOCK -> ConnectToLockNavHost()
                Step.FIRMWARE_UPDATE -> FirmwareUpdateNavHost()
                else -> EmptyScreen()
            }
        }
        // A recreated activity does not start the first step again.
        if (savedInstanceState != null) return
        val serialNumber = capabilitiesInput.serialNumber
        // Resources passed in, or no serial number to look them up with, go straight to
        // permissions. For example, an intent with a serial but no resources takes the else branch
        // and loads them first.
        if (setupResources != null || serialNumber == null) {
            startStep(Step.PERMISSIONS)
        } else {
            // The keypad's resources (its kind, version, images and help links) come from the cloud first.
            resourcesViewModel.getSetupResourceResult().observe(this) { result ->
                if (step != null) return@observe
                // Only Success and Failure act; any other result is ignored. The guard above stops
                // a repeated Success from starting the permissions step twice.
                when (result) {
                    is ViewModelResult.Success -> {
                        setupResources = result.value
                        startStep(Step.PERMISSIONS)
                    }
                    is ViewModelResult.Failure -> {
                        LOGGER.error("Failed to load the keypad's setup resources", result.error)
                        // Without resources the setup ends as quit.
                        quit()
                    }
                    else -> Unit
                }
            }
            // Called after the observer is attached, so the loaded result reaches it.
            resourcesViewModel.validateSerialNumber(serialNumber, false)
        }
    }

    /**
     * Prefers the serial number in the current data provider, which steps may replace, over the
     * one in the intent.
     */
    private fun keypadSerialNumber(): String? = dataProvider?.capabilitiesInput?.serialNumber ?: capabilitiesInput.serialNumber

    private fun resources(): SetupResourcesResponse = setupResources ?: SetupResourcesResponse()

    /**
     * Sets step before launching, because onStepResult reads it to decide what follows.
     */
    private fun startStep(next: Step) {
        step = next
        // takeIf yields null for every step shown by another activity.
        composeStep.value = next.takeIf { it == Step.CONNECT_TO_LOCK || it == Step.FIRMWARE_UPDATE }
        val lockId = dataProvider?.lockID
        when (next) {
            Step.PERMISSIONS -> launch(NearbyDevicesPermissionRequestActivity.createIntent(this, resources()))
            Step.SCAN -> launch(KeypadScannerActivity.createIntent(this, keypadSerialNumber(), resources()))
            // No activity is launched; the composeStep change above shows the matching nav host.
            Step.CONNECT_TO_LOCK, Step.FIRMWARE_UPDATE -> Unit
            Step.ENTRY_CODE -> launch(
                EntryCodeSetupActivity.createIntent(
                    context = this,
                    deviceSerialNumber = keypadSerialNumber().orEmpty(),
                    lockId = lockId.orEmpty(),
                    houseId = dataProvider?.houseID,
                    setupResourceResponse = resources(),
                    keypadSetupDataProvider = dataProvider,
                    isFromSetupFlow = true
                )
            )
            // The fingerprint step runs only for keypads SerialNumberCollectorUtil reports as
            // Pandora. Others skip to INSTALL_INSTRUCTIONS by a recursive call, which also makes
            // that the current step.
            Step.FINGERPRINT ->
                if (SerialNumberCollectorUtil.isPandoraKeypad(keypadSerialNumber())) {
                    launch(
                        FingerPrintScannerActivity.createIntent(
                            this, User.currentUser().userID, resources(), dataProvider, true, dataProvider?.capabilitiesInput
                        )
                    )
                } else {
                    startStep(Step.INSTALL_INSTRUCTIONS)
                }
            Step.INSTALL_INSTRUCTIONS -> launch(PandoraInstallInstructionsActivity.createIntent(this, true, dataProvider, resources()))
            // The closing screen gets the lock id, or "" if no lock was set.
            Step.COMPLETE -> launch(KeypadSetupCompleteActivity.createIntent(this, resources(), lockId.orEmpty()))
        }
    }

    private fun launch(intent: Intent) = stepLauncher.launch(intent)

    private fun onStepResult(result: ActivityResult) {
        // A result with no current step is ignored.
        val current = step ?: return
        // A returned provider under this key replaces the current one; without it the current
        // provider stays.
        result.data?.let { Compatibility.getParcelableCompat(it, "Keypad_Setup_Data_Provider", KeypadSetupDataProvider::class.java) }
            ?.let { dataProvider = it }
        // A command put in the result data wins. Otherwise RESULT_OK continues, RESULT_RETRY_SETUP
        // retries, and any other code quits.
        val command = result.data.getSetupResultCommand() ?: when (result.resultCode) {
            RESULT_OK -> IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP
            IKeypadSetup.RESULT_RETRY_SETUP -> IKeypadSetup.KeypadSetupResultCommand.RETRY_STEP
            else -> IKeypadSetup.KeypadSetupResultCommand.QUIT
        }
        when (command) {
            IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP ->
                if (current == Step.COMPLETE) completeSetup() else startStep(Step.entries[current.ordinal + 1])
            // Runs the same step again, launching its activity anew.
            IKeypadSetup.KeypadSetupResultCommand.RETRY_STEP -> startStep(current)
            IKeypadSetup.KeypadSetupResultCommand.RESTART_SETUP -> restartSetupFlow()
            // Ends the setup successfully from any step, skipping the ones left.
            IKeypadSetup.KeypadSetupResultCommand.SETUP_COMPLETED -> completeSetup()
            IKeypadSetup.KeypadSetupResultCommand.QUIT -> quit()
        }
    }

    /** The keypad is on the lock: the lock, keypad and house go with the rest of the setup. */
    private fun onKeypadConnected() {
        // With no selected lock, the lock, house and name fields become null while the keypad id
        // is still copied; copy keeps the provider's other fields.
        val lock = connectViewModel.selectedLock
        dataProvider = (dataProvider ?: KeypadSetupDataProvider(null, capabilitiesInput, null, null, null, null)).copy(
            lockID = lock?.ID,
            keypadID = connectViewModel.keypadID,
            houseID = lock?.houseID,
            lockName = lock?.name
        )
        // Switches composeStep, so FirmwareUpdateNavHost replaces this nav host.
        startStep(Step.FIRMWARE_UPDATE)
    }

    @androidx.compose.runtime.Composable
    private fun ConnectToLockNavHost() {
        // Remembered only while this nav host is composed; coming back to the step starts again at
        // the handler route.
        val navController = rememberNavController()
        NavHost(navController = navController, startDestination = "KeypadConnectToLockScreenHandler") {
            defaultTransitionComposable("KeypadConnectToLockScreenHandler") {
                KeypadConnectToLockScreenHandler(connectViewModel, navController, LOGGER)
            }
            defaultTransitionComposable("SelectLockScreenRoute") {
                // Continue navigates to the add screen first and then tells the view model to go
                // on.
                SelectLockScreen(
                    viewModel = connectViewModel,
                    onQuitClicked = ::quit,
                    onContinueButtonClicked = {
                        navController.navigate("AddKeypadToLockScreenRoute")
                        connectViewModel.continueToAddKeypadToLock()
                    },
                    navController = navController,
                    LOG = LOGGER
                )
            }
            defaultTransitionComposable("AddKeypadToLockScreenRoute") {
                // Both this screen and the success route below lead to onKeypadConnected.
                AddKeypadToLockScreen(resources(), connectViewModel, navController, LOGGER, ::onKeypadConnected)
            }
            defaultTransitionComposable("AddKeypadToLockSuccessRoute") {
                ConnectKeypadToLockSuccessScreen(onContinueClicked = ::onKeypadConnected, response = setupResources)
            }
            defaultTransitionComposable("ErrorConnectingKeypadToLockRoute") {
                ErrorConnectToLockScreen(
                    viewModel = connectViewModel,
                    onPrimaryButtonClick = { retryConnection(navController) },
                    onTertiaryButtonClick = ::openTroubleshooting,
                    onQuit = ::quit
                )
            }
            // Three failure routes share one screen and differ only in the message. In each of
            // them, deletion success quits the setup, like quit itself.
            listOf(
                "ErrorCommunicationFailedRoute" to R.string.keypad_setup_public_error_message,
                "ErrorBleCommunicationFailedRoute" to R.string.keypad_failed,
                "ErrorLockNotFoundRoute" to R.string.no_compatible_lock_notice_description
            ).forEach { (route, messageId) ->
                defaultTransitionComposable(route) {
                    ErrorCommunicationFailedScreen(
                        messageId = messageId,
                        onQuit = ::quit,
                        onDeletionSuccessful = ::quit,
                        onNavigateBack = { retryConnection(navController) },
                        viewModel = connectViewModel
                    )
                }
            }
        }
    }

    /**
     * inclusive = false keeps the handler route and removes every route above it before
     * registration is tried again.
     */
    private fun retryConnection(navController: NavHostController) {
        navController.popBackStack("KeypadConnectToLockScreenHandler", false)
        connectViewModel.registerDeviceAgainWithoutDeletion()
    }

    @androidx.compose.runtime.Composable
    private fun FirmwareUpdateNavHost() {
        val navController = rememberNavController()
        // Every way out of the firmware step leads to the entry-code step.
        val onContinue = { startStep(Step.ENTRY_CODE) }
        NavHost(navController = navController, startDestination = KeypadUpdateRoutes.CHECKING_UPDATES.name) {
            defaultTransitionComposable(KeypadUpdateRoutes.CHECKING_UPDATES.name) {
                EmptyScreen()
                // Unit as the key runs the check once each time this route enters composition.
                LaunchedEffect(Unit) {
                    // The keypad on the lock is asked for newer firmware; with no answer the setup goes on without it.
                    val keypad = updatingViewModel.getKeypad() ?: run {
                        onContinue()
                        return@LaunchedEffect
                    }
                    // lifecycleScope belongs to the activity, so the check is not cancelled when
                    // this route leaves composition.
                    lifecycleScope.launch {
                        val route = try {
                            // await takes the Rx result: true means newer firmware, leading to
                            // NEED_TO_UPDATE, and false leads to UP_TO_DATE.
                            if (keypad.checkForFirmwareUpdates().await()) KeypadUpdateRoutes.NEED_TO_UPDATE else KeypadUpdateRoutes.UP_TO_DATE
                        } catch (e: Exception) {
                            LOGGER.error("Failed to check the keypad's firmware", e)
                            // Any failure of the check shows the up-to-date screen through this
                            // route.
                            KeypadUpdateRoutes.NO_NETWORK_ERROR
                        }
                        navController.navigate(route.name)
                    }
                }
            }
            // Without a network the firmware cannot be checked: the keypad's version is shown as it is, as when up to date.
            listOf(KeypadUpdateRoutes.UP_TO_DATE, KeypadUpdateRoutes.NO_NETWORK_ERROR).forEach { route ->
                defaultTransitionComposable(route.name) {
                    KeypadUpToDateScreen(
                        keypadResourcesViewModel = keypadResourcesViewModel,
                        firmwareVersion = updatingViewModel.getKeypad()?.firmwareVersion.orEmpty(),
                        onNavigateBack = onContinue,
                        onContinue = onContinue,
                        isPrimaryButtonEnabled = true,
                        onCloseIcon = ::quit
                    )
                }
            }
            defaultTransitionComposable(KeypadUpdateRoutes.NEED_TO_UPDATE.name) {
                // Back skips the update and continues, as onUpdateLater does on the updating
                // screen.
                KeypadNeedToUpdateScreen(
                    keypadResourcesViewModel = keypadResourcesViewModel,
                    title = stringResource(R.string.base_update_keypad_title),
                    infoMessage = stringResource(R.string.base_update_keypad_message),
                    subTextMessage = stringResource(R.string.keypads_download_update_battery),
                    primaryButtonText = stringResource(R.string.continueButton),
                    isCompact = false,
                    onUpdate = { navController.navigate(KeypadUpdateRoutes.UPDATING.name) },
                    onNavigateBack = onContinue,
                    isPrimaryButtonEnabled = true,
                    onCloseIcon = ::quit
                )
            }
            defaultTransitionComposable(KeypadUpdateRoutes.UPDATING.name) {
                // A successful update shows the success screen; updating later goes straight on.
                KeypadUpdatingScreen(
                    keypadResourcesViewModel = keypadResourcesViewModel,
                    keypadUpdatingViewModel = updatingViewModel,
                    onUpdateSuccess = { navController.navigate(KeypadUpdateRoutes.UPDATE_SUCCESS.name) },
                    onUpdateLater = onContinue,
                    showHeader = true,
                    onCloseIcon = ::quit
                )
            }
            defaultTransitionComposable(KeypadUpdateRoutes.UPDATE_SUCCESS.name) {
                KeypadUpdateSuccessScreen(
                    keypadResourcesViewModel = keypadResourcesViewModel,
                    onContinue = onContinue,
                    showInfo = true,
                    onCloseIcon = ::quit
                )
            }
        }
    }

    /**
     * Does nothing when the resources have no troubleshooting URL.
     */
    private fun openTroubleshooting() {
        resources().appDevices?.webUrlsModel?.keypadSetupModeTroubleShooting?.let {
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(it)))
        }
    }

    /**
     * The result carries the lock id, null if none was set, along with the SETUP_COMPLETED
     * command.
     */
    private fun completeSetup() {
        setResult(
            IKeypadSetup.RESULT_SUCCESSFUL_SETUP,
            Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.SETUP_COMPLETED)
                .putExtra("com.brabefen.lock_extras_key", dataProvider?.lockID)
        )
        finish()
    }

    private fun quit() {
        // The QUIT command is put in the data too, so a caller reading the command rather than the
        // code sees the same outcome.
        setResult(IKeypadSetup.RESULT_QUIT, Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.QUIT))
        finish()
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(KeypadSetupActivity::class.java)
        /**
         * Intent keys written by createIntent and read in onCreate and the capabilitiesInput
         * property.
         */
        private const val EXTRA_CAPABILITIES_INPUT = "Keypad_Setup_Capabilities_Input"
        private const val EXTRA_SETUP_RESOURCES = "Setup_Resource_Response"

        /** The keypad setup for the keypad of [capabilitiesInput] (its serial number; null lets the scan find one). */
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            context: Context,
            capabilitiesInput: CapabilitiesInput,
            setupResources: SetupResourcesResponse? = null
        ): Intent = Intent(context, KeypadSetupActivity::class.java)
            .putExtra(EXTRA_CAPABILITIES_INPUT, capabilitiesInput)
            .putExtra(EXTRA_SETUP_RESOURCES, setupResources)
    }
}
