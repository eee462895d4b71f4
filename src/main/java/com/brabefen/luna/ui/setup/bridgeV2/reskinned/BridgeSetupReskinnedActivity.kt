/*
 * Runs the bridge setup flow as one Compose navigation graph inside a single activity. The flow
 * moves from the installation steps to Wi-Fi scanning, then, when needed, to choosing a lock, then
 * to registration. From there it hands off to WifiProvisionV2Activity and ends on a completion
 * screen. All destinations share one BridgeSetupReskinnedViewModel, which carries the serial
 * number, SSID, BSSID, lock id and image URL from one step to the next. The activity's own methods
 * are passed in as callbacks. They open help pages, leave to the keychain, or finish with result
 * code 1000 (completed) or 1001 (quit), each carrying the lock id under
 * "com.brabefen.lock_extras_key".
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned

import androidx.activity.ComponentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.analytics.setupDevicesEvent.TrackingEventTrigger
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupChooseLockScreen
import com.brabefen.luna.ui.setup.bridgeV2.BridgeSetupRegisterScreen
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.installation.BridgeInstallationScreen
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.scanning.BridgeScanningScreen
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupChooseLockViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterViewModelFactory
import com.brabefen.luna.ui.setup.common.wifiProvisionV2.WifiProvisionV2Activity
import com.brabefen.luna.ui.setup.reskin.SetupMode
import com.brabefen.luna.ui.setup.setupWifi.wifiSetupCompleteScreen
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupReskinnedActivity : ComponentActivity() {
    /**
     * Reads the "setupMode" extra from the launch intent on first access, then reuses that value.
     * In the code shown, it is accessed only when registration hands off to Wi-Fi provisioning.
     */
    val setupModeLazy: Lazy<SetupMode?> = lazy { readSetupMode() }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(BridgeSetupReskinnedActivity::class.java.simpleName)
        internal const val SETUP_BRIDGE_COMPLETED_REQUEST_CODE = 200
        /**
         * These codes are set by finishWithLockId and finishWithQuitOption. Both results put the
         * lock id extra under the same key, so the caller can tell completion from quitting only
         * by the code.
         */
        const val SETUP_COMPLETE_RESULT_CODE = 1000
        const val SETUP_CANCEL_RESULT_CODE = 1001

        /**
         * Null arguments are stored as null extras. Of these extras, this activity reads back only
         * "setupMode", through readSetupMode.
         */
        fun newIntent(
            context: Context,
            serialNumber: String?,
            universalDeviceId: String?,
            lockId: String?,
            setupMode: SetupMode? = null
        ): Intent {
            return Intent(context, BridgeSetupReskinnedActivity::class.java).apply {
                putExtra("serialNum", serialNumber)
                putExtra("udId", universalDeviceId)
                putExtra("com.brabefen.lock_extras_key", lockId)
                putExtra("setupMode", setupMode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing is turned on before super.onCreate. The safeDrawingPadding on the
        // Surface then keeps the screens out from under the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                Surface(modifier = Modifier.safeDrawingPadding()) {
                    // The order matters: help URL, leave to keychain, finish as completed, finish
                    // as quit.
                    setupNavHost(
                        ::showWebPage,
                        ::openKeychain,
                        ::finishWithLockId,
                        ::finishWithQuitOption
                    )
                }
            }
        }
    }

    @Composable
    fun setupNavHost(
        onOpenHelpUrl: (String) -> Unit,
        onBackToHome: () -> Unit,
        onSetupCompleted: (String?) -> Unit,
        onSetupQuit: (QuitSetupBridgeOption) -> Unit
    ) {
        val navController = rememberNavController()
        // This is obtained outside any destination, so it belongs to the activity rather than to a
        // back-stack entry. Every destination below therefore sees the same instance and state.
        val viewModel: BridgeSetupReskinnedViewModel = hiltViewModel()
        // "INSTALLATION/INTRO" matches the "INSTALLATION/{STEP}" pattern below with STEP =
        // "INTRO".
        NavHost(
            navController = navController,
            startDestination = "INSTALLATION/INTRO",
            modifier = Modifier.fillMaxSize()
        ) {
            buildNavGraph(
                viewModel,
                onOpenHelpUrl,
                onBackToHome,
                onSetupQuit,
                navController,
                this@BridgeSetupReskinnedActivity,
                onSetupCompleted,
                this
            )
        }
    }

    private fun buildNavGraph(
        viewModel: BridgeSetupReskinnedViewModel,
        onOpenHelpUrl: (String) -> Unit,
        onBackToHome: () -> Unit,
        onSetupQuit: (QuitSetupBridgeOption) -> Unit,
        navController: NavHostController,
        activity: BridgeSetupReskinnedActivity,
        onSetupCompleted: (String?) -> Unit,
        navGraphBuilder: NavGraphBuilder
    ) {
        // One route pattern serves every installation step. Navigating to "INSTALLATION" without a
        // step falls back to the default "INTRO".
        navGraphBuilder.defaultTransitionComposable(
            "INSTALLATION/{STEP}",
            listOf(
                navArgument("STEP") {
                    type = NavType.StringType
                    defaultValue = "INTRO"
                }
            )
        ) {
            // Step changes requested by the screen go through navigateToNextStepIfApplicable,
            // which ignores step names it does not know.
            BridgeInstallationScreen(
                bridgeSetupViewModel = viewModel,
                onGetHelp = onOpenHelpUrl,
                onGoToKeyChain = onBackToHome,
                onQuit = { onSetupQuit(QuitSetupBridgeOption.BeforeAddedBridgeToLock) },
                onGoToStep = { step -> navController.navigateToNextStepIfApplicable(step) }
            )
        }

        // Scanning
        navGraphBuilder.defaultTransitionComposable("SCANNING") {
            // The scan result's SSID, BSSID and serial number are stored in the shared view model
            // before navigating, because the REGISTER destination builds its view model from that
            // state. A non-null id skips CHOOSE_LOCK and goes straight to REGISTER; a null id goes
            // to CHOOSE_LOCK.
            BridgeScanningScreen(
                viewModel = viewModel,
                onBackToHome = onBackToHome,
                onQuitSetup = { onSetupQuit(QuitSetupBridgeOption.BeforeAddedBridgeToLock) },
                onNavigate = { result, id ->
                    viewModel.updateBridgeSetupInfo(
                        ssid = result.ssid,
                        bssid = result.bssid,
                        serialNumber = result.serialNumber
                    )
                    if (id != null) navController.navigate("REGISTER") else navController.navigate(
                        "CHOOSE_LOCK"
                    )
                }
            )
        }

        // Choose Lock
        navGraphBuilder.defaultTransitionComposable("CHOOSE_LOCK") {
            // This one is fetched inside the destination, so it is scoped to the CHOOSE_LOCK
            // back-stack entry, not shared with the other screens.
            val chooseLockViewModel: BridgeSetupChooseLockViewModel = hiltViewModel()
            // The chosen lock id is written to the shared view model before REGISTER opens, so
            // registration reads it from uiState. The help URL is read from the current state at
            // the moment of the click.
            BridgeSetupChooseLockScreen(
                viewModel = chooseLockViewModel,
                onContinuePressed = { lockId ->
                    viewModel.onLockSelected(lockId)
                    navController.navigate("REGISTER")
                },
                onQuit = { onSetupQuit(QuitSetupBridgeOption.BeforeAddedBridgeToLock) },
                onGetHelp = { onOpenHelpUrl(viewModel.viewState.value.getHelpUrl) },
                onUnknownErrorAction = onBackToHome,
                onTrackingEvent = ::logEventsForChooseLockPage
            )
        }

        // Register
        navGraphBuilder.defaultTransitionComposable("REGISTER") {
            val uiState by viewModel.viewState.collectAsStateWithLifecycle()
            // The launcher is registered before composition finishes, as the result API needs.
            // RESULT_OK opens the completion screen, with the image URL passed through Uri.encode
            // so that slashes in it do not break route matching. RESULT_CANCELED quits with the
            // current lock id. Any other code is ignored.
            val wifiProvisionV2ResultContract =
                rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                    when (result.resultCode) {
                        Activity.RESULT_OK -> {
                            navController.navigate(
                                "wifi_setup_complete_screen_route/" + Uri.encode(viewModel.viewState.value.imageUrl),
                            )
                        }

                        Activity.RESULT_CANCELED -> {
                            onSetupQuit(QuitSetupBridgeOption.AfterAddedBridgeToLock(uiState.lockId))
                        }
                    }
                }

            val context = LocalContext.current
            // The factory runs only when this back-stack entry's view model is first created. It
            // therefore captures uiState as it stood then, and later state changes do not rebuild
            // it. A null SSID or BSSID is passed as an empty string.
            val registerViewModel: BridgeSetupRegisterViewModel =
                hiltViewModel<BridgeSetupRegisterViewModel, BridgeSetupRegisterViewModelFactory> { factor ->
                    factor.create(
                        BridgeSetupType.SetupNewBridge(
                            serialNumber = uiState.serialNumber,
                            lockId = uiState.lockId,
                            null,
                            ssid = uiState.ssid.orEmpty(),
                            bssid = uiState.bssid.orEmpty(),
                            universalDeviceID = uiState.universalDeviceId
                        )
                    )
                }
            // Quitting from this screen reports BeforeAddedBridgeToLock. Cancelling Wi-Fi
            // provisioning reports AfterAddedBridgeToLock with the lock id.
            BridgeSetupRegisterScreen(
                viewModel = registerViewModel,
                productImageUrl = uiState.imageUrl,
                type = uiState.quitSetupType,
                onConnected = { deviceInfo, connectedDevice ->
                    wifiProvisionV2ResultContract.launch(
                        WifiProvisionV2Activity.createIntentForBridgeSetup(
                            context = context,
                            connectedDevice = connectedDevice,
                            deviceInfo = deviceInfo,
                            setupMode = activity.setupModeLazy.value,
                        )
                    )
                },
                onQuit = { onSetupQuit(QuitSetupBridgeOption.BeforeAddedBridgeToLock) },
                onGetHelp = { onOpenHelpUrl(uiState.getHelpUrl) },
                onUnknownErrorAction = onBackToHome
            )
        }

        // Leaving the completion screen finishes the activity as completed, using the lock id held
        // in the shared view model at that moment.
        navGraphBuilder.wifiSetupCompleteScreen(onBackToHome = { onSetupCompleted(viewModel.viewState.value.lockId) })
    }

    /** The choose-lock page's tracking: no events are defined for it, so its page views and clicks are logged. */
    private fun logEventsForChooseLockPage(trigger: TrackingEventTrigger) {
        LOGGER.debug("choose lock page: {}", trigger)
    }

    private fun showWebPage(url: String) {
        // The web page opens as a new activity on top, so returning from it resumes the setup flow
        // where it was.
        startActivity(ReSkinnedWebViewActivity.createIntent(this, url))
    }

    private fun openKeychain() {
        // No result is set before leaving this way.
        LunaIntents.clearStackAndStartKeychainActivity(this)
    }

    /**
     * The lock id may be null; it is stored as a null extra in that case.
     */
    private fun finishWithLockId(lockId: String?) {
        setResult(
            SETUP_COMPLETE_RESULT_CODE,
            Intent().putExtra("com.brabefen.lock_extras_key", lockId)
        )
        finish()
    }


    private fun finishWithQuitOption(quitOption: QuitSetupBridgeOption) {
        // Both branches put the lock id key. BeforeAddedBridgeToLock always stores null, while
        // AfterAddedBridgeToLock stores whatever lock id the state held, which may also be null.
        val data: Intent = when (quitOption) {
            is QuitSetupBridgeOption.AfterAddedBridgeToLock -> Intent().putExtra(
                "com.brabefen.lock_extras_key",
                quitOption.lockId
            )

            QuitSetupBridgeOption.BeforeAddedBridgeToLock -> Intent().putExtra(
                "com.brabefen.lock_extras_key",
                null as String?
            )
        }

        setResult(
            SETUP_CANCEL_RESULT_CODE,
            data
        )
        finish()
    }

    private fun NavHostController.navigateToNextStepIfApplicable(step: String) {
        // Only three step names cause navigation. For example, "BEGIN_SETUP" opens
        // "INSTALLATION/BEGIN_SETUP", and "SCANNING_WIFI" opens "SCANNING". Each call pushes a new
        // entry, so Back returns to the previous step.
        when (step) {
            "BEGIN_SETUP",
            "INSTALLATION_INSTRUCTION" -> navigate(
                "INSTALLATION/$step"
            )
            "SCANNING_WIFI" -> navigate(
                "SCANNING"
            )
        }
    }

    /**
     * The result depends on Compatibility.getParcelableCompat reading the "setupMode" extra as a
     * SetupMode.
     */
    private fun readSetupMode(): SetupMode? =
        Compatibility.getParcelableCompat(intent, "setupMode", SetupMode::class.java)

    /**
     * Tells finishWithQuitOption whether the quit result should report a lock id: only
     * AfterAddedBridgeToLock carries one.
     */
    sealed class QuitSetupBridgeOption {
        data object BeforeAddedBridgeToLock : QuitSetupBridgeOption()
        data class AfterAddedBridgeToLock(val lockId: String?) :
            QuitSetupBridgeOption()
    }
}
