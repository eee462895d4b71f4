/*
 * Hosts the keypad fingerprint registration flow as a Compose navigation graph and reports the
 * outcome to the caller through setResult. onCreate unpacks the launch extras into fields before
 * setContent. The lazily created view model reads those fields in its factory, so the view model
 * must not be accessed before onCreate has run. Every route's destination object gets this
 * activity, the shared NavHostController, or both. They call back into completeSetup,
 * quitKeypadSetupFlow and onGetHelp to leave the flow or open help. Each exit sets a result before
 * finishing with a fade-and-slide animation.
 */
package com.brabefen.luna.keypads.fingerPrintScanner

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.analytics.pandoraSetupMetrics.PandoraSetupEventType
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.setupFlows.KeypadSetupDataProvider
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModel
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel.RegisterPandoraFingerprintViewModelFactory
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.Compatibility
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class FingerPrintScannerActivity : AppCompatActivity(), IKeypadSetup {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(FingerPrintScannerActivity::class.java.simpleName)
        /**
         * The placeholder name must match the navArgument declared for this route and the key
         * ErrorScreenDestination reads. Callers fill it with an enum name, so
         * "Error/FingerprintStateError" carries "FingerprintStateError".
         */
        const val errorRoute = "Error/{fingerprint_scanner_error_type}"

        /**
         * Builds the launch intent. The extra keys here must match the keys read back in onCreate
         * and in the lazy userId and capabilitiesInput properties. Nullable arguments are stored
         * as given.
         */
        fun createIntent(
            context: Context?,
            userId: String,
            setupResourceResponse: SetupResourcesResponse?,
            keypadSetupDataProvider: KeypadSetupDataProvider?,
            fromSetup: Boolean,
            capabilitiesInput: CapabilitiesInput?
        ): Intent {
            val intent = Intent(context, FingerPrintScannerActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("Keypad_Setup_Data_Provider", keypadSetupDataProvider)
            intent.putExtra("Setup_Resource_Response", setupResourceResponse)
            intent.putExtra("fingerprint-from-setup", fromSetup)
            intent.putExtra("capabilities-input", capabilitiesInput)
            return intent
        }
    }

    /**
     * Created on first access through the Hilt factory, using userId, lockId,
     * setupResourceResponse and fromSetup. Because viewModels is lazy, onCreate must have set
     * those fields first. The composables only read the view model after setContent, so this
     * holds.
     */
    val viewModel: RegisterPandoraFingerprintViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<RegisterPandoraFingerprintViewModelFactory> { factory ->
                factory.create(
                    userId,
                    lockId,
                    "",
                    "",
                    setupResourceResponse,
                    fromSetup
                )
            }
        }
    )

    private var keypadSetupDataProvider: KeypadSetupDataProvider? = null
    /**
     * Copied from keypadSetupDataProvider's lockID in onCreate. It is null when that extra is
     * missing.
     */
    private var lockId: String? = null
    /**
     * Bundle.getBoolean returns false for an absent key. So this is non-null once any extras
     * exist, and stays null only when the intent has no extras.
     */
    private var fromSetup: Boolean? = null
    /**
     * Falls back to a default CapabilitiesInput when the extra is missing, so the analytics calls
     * always get a non-null value.
     */
    val capabilitiesInput: CapabilitiesInput by lazy {
        intent?.let {
            Compatibility.getParcelableCompat(
                it,
                "capabilities-input",
                CapabilitiesInput::class.java
            )
        } ?: CapabilitiesInput()
    }

    private val userId: String by lazy {
        // A missing extra gives an empty string here, not null.
        intent?.getStringExtra("userId").orEmpty()
    }

    private var setupResourceResponse: SetupResourcesResponse? = null

    /**
     * Opens the troubleshooting link from the setup resources with ACTION_VIEW and then logs the
     * click. If the resources or any field on the way to the link is null, it only logs an error.
     */
    fun onGetHelp() {
        val url =
            setupResourceResponse?.appDevices?.webUrlsModel?.keypadSetupModeTroubleShooting
        if (url != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            BrabeFenUtils.logPandoraSetupKibana(
                PandoraSetupEventType.AG_PANDORA_KEYPAD_FINGERPRINT_REGISTRATION_GET_HELP_CLICKED,
                capabilitiesInput
            )
        } else {
            LOG.error("The 'Get Help' link URL is null.")
        }
    }

    fun completeSetup() {
        // Returns the data provider to the caller along with a continue command, so the outer
        // setup flow moves on to its next step.
        setResult(
            Activity.RESULT_OK,
            Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP)
                .putExtra("Keypad_Setup_Data_Provider", keypadSetupDataProvider)
        )
        finish()
    }

    fun quitKeypadSetupFlow() {
        BrabeFenUtils.logPandoraSetupKibana(
            PandoraSetupEventType.AG_PANDORA_QUIT_CONFIRMATION_FINGERPRINT_REGISTRATION,
            capabilitiesInput
        )
        // Uses IKeypadSetup's own quit result code with a QUIT command and no data provider
        // attached.
        setResult(
            IKeypadSetup.RESULT_QUIT,
            Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.QUIT)
        )
        finish()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish, so this closing animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.extras?.let {
            keypadSetupDataProvider =
                Compatibility.getParcelableCompat(
                    it,
                    "Keypad_Setup_Data_Provider",
                    KeypadSetupDataProvider::class.java
                )
            lockId = keypadSetupDataProvider?.lockID
            setupResourceResponse =
                Compatibility.getParcelableCompat(
                    it,
                    "Setup_Resource_Response",
                    SetupResourcesResponse::class.java
                )
            fromSetup = it.getBoolean("fingerprint-from-setup")
        }
        setContent {
            renderNavHost()
        }
    }

    @Composable
    private fun renderNavHost() {
        val navController = rememberNavController()
        NavHost(
            navController = navController,
            startDestination = "Init",
        ) {
            buildNavGraph(navController, this)
        }
    }

    private fun buildNavGraph(navController: NavHostController, graphBuilder: NavGraphBuilder) {
        // Each composable builds a fresh destination object. These objects hold at most the
        // activity and the controller, so nothing is lost when they are rebuilt on recomposition.
        graphBuilder.defaultTransitionComposable(
            "Init",
            content = { backStackEntry ->
                EntryScreenDestination(this@FingerPrintScannerActivity, navController)
                    .renderEntryScreen(this, backStackEntry)
            }
        )
        graphBuilder.defaultTransitionComposable(
            "GuestGDPRConsentInstructions",
            content = { backStackEntry ->
                GuestGdprDestination(navController).renderGuestInstructions(this, backStackEntry)
            }
        )
        graphBuilder.defaultTransitionComposable(
            "GDPRConsent",
            content = { backStackEntry ->
                GdprConsentDestination(this@FingerPrintScannerActivity, navController)
                    .renderGdprConsent(this, backStackEntry)
            }
        )
        graphBuilder.defaultTransitionComposable(
            "AddFingerprint",
            content = { backStackEntry ->
                AddFingerprintDestination(this@FingerPrintScannerActivity, navController)
                    .renderAddFingerprint(this, backStackEntry)
            }
        )
        graphBuilder.defaultTransitionComposable(
            "Success",
            content = { backStackEntry ->
                SuccessDestination(this@FingerPrintScannerActivity).renderSuccess(this, backStackEntry)
            }
        )
        graphBuilder.defaultTransitionComposable(
            "Quitting",
            content = { backStackEntry ->
                QuittingDestination(this@FingerPrintScannerActivity, navController)
                    .renderQuitting(this, backStackEntry)
            }
        )
        // Only the Error route slides up from the bottom. Its argument default matches the
        // fallback name that ErrorScreenDestination uses.
        graphBuilder.expandBottomToTopTransitionComposable(
            errorRoute,
            arguments = listOf(
                navArgument("fingerprint_scanner_error_type") {
                    type = NavType.StringType
                    defaultValue = "LockConnectionOtherError"
                }
            ),
            content = { backStackEntry ->
                ErrorScreenDestination(this@FingerPrintScannerActivity, navController)
                    .renderErrorScreen(this, backStackEntry)
            }
        )
    }
}
