/*
 * Hosts the keypad install-instructions step and reports its outcome to the caller through
 * setResult followed by finish. Its inputs come from the launching intent's extras, which
 * createIntent writes and the private readers parse lazily. The content is a Compose NavHost with
 * a single landing route. Moving forward returns CONTINUE_SETUP together with the data provider,
 * and quitting returns QUIT. Opening the guide starts a web view activity for a result, and
 * handleInstallResult then decides whether to continue or just close.
 */
package com.brabefen.luna.keypads.installInstructions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.IKeypadSetup.KeypadSetupResultCommand
import com.brabefen.luna.keypads.setupFlows.KeypadSetupDataProvider
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.installationWebView.DeviceInstallationWebViewActivityV2
import com.brabefen.luna.ui.setup.installationWebView.InstallationDialogData
import com.brabefen.luna.utils.Compatibility

import org.slf4j.LoggerFactory

class PandoraInstallInstructionsActivity : BaseActivity(), IKeypadSetup {

    private lateinit var mNavHostController: NavHostController
    /**
     * These are lazy so that the intent is read on first use. An activity only gets its intent
     * once it is attached, so reading it during construction would be too early.
     */
    private val setupResourcesLazy = lazy { readSetupResourcesResponse(this) }
    private val dataProviderLazy = lazy { readKeypadSetupDataProvider(this) }
    private val showInstructionsLazy = lazy { readInstallInstructionsFlag(this) }
    /**
     * Registering in a field initializer meets the rule that result callbacks are registered
     * before the activity reaches STARTED.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::handleInstallResult)

    @Composable
    fun PrepareNavHostController() {
        // rememberNavController returns the same controller on every recomposition, so reassigning
        // the field keeps it pointing at the live instance.
        mNavHostController = rememberNavController()

        NavHost(navController = mNavHostController, startDestination = "LandingPageRoute") {
            buildNavGraph(this@PandoraInstallInstructionsActivity, this)
        }
    }

    /**
     * Defaults to true when the launching intent has no "Setup_Install_Instructions" extra.
     */
    fun shouldShowInstructions() = showInstructionsLazy.value

    fun getSetupResourcesResponse() = setupResourcesLazy.value

    fun getKeypadSetupDataProvider() = dataProviderLazy.value

    /**
     * The landing page uses this for both "next step" and "start using device". It passes back the
     * provider it received, which may be null.
     */
    fun goToNextStep() {
        val result = Intent()
                .setSetupResultCommand(KeypadSetupResultCommand.CONTINUE_SETUP)
                .putExtra("Keypad_Setup_Data_Provider", getKeypadSetupDataProvider())

        // The result has to be set before finish so that the caller receives RESULT_OK and not the
        // default RESULT_CANCELED.
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    fun onQuit() {
        // 2003 is the result code reported when the user quits the setup flow
        setResult(IKeypadSetup.RESULT_QUIT, Intent().setSetupResultCommand(KeypadSetupResultCommand.QUIT))
        finish()
    }

    fun viewInstructions() {
        // Any null link in this safe-call chain gives a null URL and takes the toast branch.
        val keypadInstallationGuideUrl =
            getSetupResourcesResponse().appDevices?.webUrlsModel?.keypadInstallationGuideUrl

        if (keypadInstallationGuideUrl != null) {

            val customAnimation = ActivityOptionsCompat.makeCustomAnimation(
                this,
                com.brabefen.luna.ui.R.anim.slide_in_right,
                com.brabefen.luna.ui.R.anim.slide_out_left,
            )

            val dialogData = InstallationDialogData(
                title = 2132086315,
                content = 2132086314,
                primaryText = 2132083002,
                secondaryText = 2132082931,
                finishActivityWithPrimaryButton = true,
            )

            // Launching through resultLauncher sends the web view's outcome to
            // handleInstallResult. The options slide the new screen in from the right.
            resultLauncher.launch(
                DeviceInstallationWebViewActivityV2.createIntent(
                    context = this,
                    fingerprintInstallationGuideUrl = keypadInstallationGuideUrl,
                    shouldShowTitle = true,
                    installationDialogData = dialogData,
                ),
                customAnimation,
            )
        } else {
            logger.error("Cannot find installation instructions")
            Toast.makeText(this, "Cannot find installation instructions", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * With RESULT_OK and the flag true, the flow continues with CONTINUE_SETUP. With RESULT_OK and
     * the flag false, it only finishes, so the caller sees RESULT_CANCELED. On RESULT_CANCELED it
     * stays on the landing page, and any other result code is ignored.
     */
    private fun handleInstallResult(result: ActivityResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                if (shouldShowInstructions()) {
                    goToNextStep()
                } else {
                    finish()
                }
            }
            Activity.RESULT_CANCELED -> {
                logger.debug("User returned from the installation instructions, canceling out of it.")
            }
        }
    }

    override fun finish() {
        super.finish()
        // The slide direction follows the flag. When it is true the exit slides forward (in from
        // right, out to left). When it is false the exit slides backward (in from left, out to
        // right).
        if (shouldShowInstructions()) {
            overridePendingTransition(
                com.brabefen.luna.ui.R.anim.slide_in_right,
                com.brabefen.luna.ui.R.anim.slide_out_left,
            )
        } else {
            overridePendingTransition(
                com.brabefen.luna.ui.R.anim.slide_in_left,
                com.brabefen.luna.ui.R.anim.slide_out_right,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PrepareNavHostController()
        }
    }

    companion object {

        private val logger = LoggerFactory.getLogger(PandoraInstallInstructionsActivity::class.java)

        fun createIntent(
            context: Context,
            fromSetup: Boolean,
            keypadSetupDataProvider: KeypadSetupDataProvider?,
            setupResourcesResponse: SetupResourcesResponse?,
        ): Intent {
            // These extra keys must match the ones read below. Any key that is missing falls back
            // to the reader's default.
            return Intent(context, PandoraInstallInstructionsActivity::class.java)
                .putExtra("Setup_Install_Instructions", fromSetup)
                .putExtra("Keypad_Setup_Data_Provider", keypadSetupDataProvider)
                .putExtra("Setup_Resource_Response", setupResourcesResponse)
        }

        private fun readInstallInstructionsFlag(activity: PandoraInstallInstructionsActivity) =
            activity.intent.getBooleanExtra("Setup_Install_Instructions", true)

        private fun readSetupResourcesResponse(activity: PandoraInstallInstructionsActivity) =
            Compatibility.requireParcelableCompat(activity.intent, "Setup_Resource_Response", SetupResourcesResponse::class.java)

        private fun readKeypadSetupDataProvider(activity: PandoraInstallInstructionsActivity) =
            Compatibility.getParcelableCompat(activity.intent, "Keypad_Setup_Data_Provider", KeypadSetupDataProvider::class.java)

        fun buildNavGraph(
            activity: PandoraInstallInstructionsActivity,
            builder: NavGraphBuilder,
        ) {
            // This route name must match the startDestination used in PrepareNavHostController.
            // The landing page also receives the activity so its callbacks can reach goToNextStep,
            // onQuit and finish.
            builder.defaultTransitionComposable("LandingPageRoute") { entry ->
                with(LandingPageContent(activity)) {
                    composeLandingPage(this@defaultTransitionComposable, entry)
                }
            }
        }
    }
}
