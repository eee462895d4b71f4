/*
 * Runs an onboarding flow for one lock. The lock id comes from the launching intent and is used to
 * build the view model. A Compose navigation host starts in the enrollment graph and ends on a
 * setup-complete screen. While the activity is resumed, NFC foreground dispatch sends tag taps to
 * onNewIntent, which passes their content to the view model. Both the enrollment graph and the
 * setup-complete screen finish through the same step, which sets RESULT_OK with a request-code
 * extra and closes the activity.
 */
package com.brabefen.luna.dot.onboarding

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dot.enrollment.navigation.dotEnrollmentGraph
import com.brabefen.luna.dot.nfc.NfcHelper
import com.brabefen.luna.dot.onboarding.view.SetupCompleteScreen
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModelFactory
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject

@AndroidEntryPoint
open class DotOnboardingActivity : ComponentActivity() {

    companion object {
        const val LOCK_ID = "LOCK_ID_KEY"

        /**
         * Launch through this so LOCK_ID is set. Without the extra, lockId becomes an empty
         * string.
         */
        fun createIntent(context: Context, lockId: String): Intent {
            return Intent(context, DotOnboardingActivity::class.java).putExtra(LOCK_ID, lockId)
        }
    }

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * The Hilt assisted factory builds the view model with lockId. Both are lazy, so the intent is
     * read on first use rather than at construction.
     */
    open val viewModel: DotViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DotViewModelFactory> { factory ->
                factory.create(lockId)
            }
        }
    )

    /**
     * Lazy so the intent is read only after the activity has one. A missing extra yields "".
     */
    val lockId: String by lazy {
        intent.getStringExtra(LOCK_ID) ?: ""
    }

    private val nfcHelper: NfcHelper by lazy {
        NfcHelper(this)
    }

    /**
     * Holds the callback for the latest guide launch. Each onInstallationGuide call replaces it,
     * so only the most recent completion runs.
     */
    private var installationCompletion: (() -> Unit) = {}

    // Runs the completion stored by onInstallationGuide once the installation guide returns
    private val installationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs whatever the result code, because the ActivityResult is ignored.
            installationCompletion()
        }


    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Foreground dispatch delivers NFC tags here, and their extracted content goes to the view
        // model.
        viewModel.processTapPendingIntent(nfcHelper.getDotContentFromOsIntent(intent))
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so dispatch is on only while the activity is in the foreground.
        nfcHelper.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        nfcHelper.enableForegroundDispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doCreateActivity()
    }

    fun onInstallationGuide(onInstructionCompletion: (() -> Unit)) {
        // Stored before launching so the result callback finds the right completion.
        installationCompletion = onInstructionCompletion
        installationLauncher.launch(
            DeviceInstallationWebviewActivity.createIntent(
                this,
                UniversalDeviceId.DOT.value,
                null,
                null,
                230,
                InstallInstructionsType.LockInstallInstructions
            )
        )
    }

    private fun proceedToNextTerraformaOnboardingStep() {
        val responseIntent = Intent()
        // The caller reads ACTIVITY_REQUEST_CODE = 1 from this OK result.
        responseIntent.putExtra("ACTIVITY_REQUEST_CODE", 1)
        setResult(Activity.RESULT_OK, responseIntent)
        finish()
    }

    /**
     * Open so subclasses can replace the content setup.
     */
    open fun doCreateActivity() {
        setContent {
            val initialRoute = "ONBOARDING_ENROLLMENT"
            val navController = rememberAnimatedNavController()
            // Keyed on Unit, so device resources load once when this composition starts, not on
            // every recomposition.
            LaunchedEffect(key1 = Unit, block = { viewModel.getDeviceResources() })

            AnimatedNavHost(navController, initialRoute) {
                buildNavGraph(navController, this)
            }
        }
    }

    private fun buildNavGraph(navController: NavHostController, builder: NavGraphBuilder) {

        // The route matches initialRoute, so this graph is the start destination.
        builder.dotEnrollmentGraph(
            navController,
            "ONBOARDING_ENROLLMENT",
            viewModel,
            true,
            ::proceedToNextTerraformaOnboardingStep,
            {},
            ::getHelpUnableToPairDot,
            ::getHelpLockAlreadyPaired,
            {
                onInstallationGuide {
                    // The setup-complete screen is shown only after the installation guide
                    // activity returns.
                    navController.navigate("ONBOARDING_SETUP_COMPLETE")
                }
            },
            ::enableNfc,
            ::isNfcEnabled,
            false
        )

        builder.defaultTransitionComposable("ONBOARDING_SETUP_COMPLETE") {
            // Finishing from here takes the same exit as the enrollment graph.
            SetupCompleteScreen(viewModel, ::proceedToNextTerraformaOnboardingStep)
        }
    }

    fun enableNfc() {
        // Opens the system NFC settings screen.
        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
    }

    fun getHelpLockAlreadyPaired() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.DOT_TROUBLESHOOTING_DOT_ALREADY_PAIRED))
    }

    fun getHelpUnableToPairDot() {
        startActivity(brandedUrlCreator.getBrandedIntent(Urls.DOT_TROUBLESHOOTING_UNABLE_TO_PAIR))
    }

    fun isNfcEnabled(): Boolean {
        // Delegates to NfcHelper, and the enrollment graph receives this as a callback.
        return nfcHelper.isNfcEnabled()
    }
}
