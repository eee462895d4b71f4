/*
 * Runs the onboarding welcome flow: a Compose NavHost shows the welcome screen, and its callbacks
 * start registration or login for a result, or exit the app when the privacy terms are declined.
 * If either child activity returns RESULT_OK, this activity finishes. onCreate also observes the
 * welcome view model's upgrade LiveData and passes any response whose type is neither null nor OK
 * to the injected helper, which shows an upgrade dialog. Hilt injects that helper during
 * super.onCreate, before the observer is registered.
 */
package com.brabefen.luna.onboard

import androidx.activity.ComponentActivity
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.model.upgrade.UpgradeType
import com.brabefen.luna.onboard.login.LoginActivity
import com.brabefen.luna.onboard.registration.SetupRegistrationActivity
import com.brabefen.luna.onboard.registration.navigation.setupWelcomeScreen
import com.brabefen.luna.ui.common.UpgradeVersionHelper
import com.brabefen.luna.utils.exitAPP
import com.brabefen.luna.viewmodel.OnboardWelcomeViewModel

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import org.slf4j.LoggerFactory

@AndroidEntryPoint
class SetupOnboardActivity: ComponentActivity() {
    @Inject
    lateinit var upgradeVersionHelper: UpgradeVersionHelper
    val welcomeViewModel: OnboardWelcomeViewModel by viewModels()

    /**
     * Both launchers are created as property initializers because the result API only accepts
     * registration before the activity reaches STARTED. Launching them later from a click is then
     * allowed.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result -> onLoginResult(this@SetupOnboardActivity, result)
    }
    private val registrationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        result -> onRegistrationResult(this@SetupOnboardActivity, result)
    }

    companion object {
        val logger = LoggerFactory.getLogger(SetupOnboardActivity::class.java.simpleName)
        /**
         * RESULT_OK finishes the activity, which removes the welcome screen from the back stack. A
         * cancel or any other code leaves the screen open so the user can choose again;
         * registration results are handled the same way.
         */
        private fun onLoginResult(activity: SetupOnboardActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                activity.finish()
            }
        }

        private fun onRegistrationResult(activity: SetupOnboardActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                activity.finish()
            }
        }

        /**
         * A null upgrade type is handled like OK and is only logged at debug level. The activity
         * is passed as both the first and the last argument of the dialog call.
         */
        private fun handleUpgradeResponse(activity: SetupOnboardActivity, upgradeInfoResponse: UpgradeInfoResponse) {
            val upgradeType = upgradeInfoResponse.upgradeType
            if (upgradeType != null && upgradeType != UpgradeType.OK) {
                activity.upgradeVersionHelper.displayUpgradeVersionDialog(activity, upgradeInfoResponse, activity)
            } else {
                logger.debug("No update required")
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The observer is bound to this activity's lifecycle, so updates arrive only while it is
        // at least started, and the observer is removed on destroy.
        welcomeViewModel.upgradeLiveData.observe(this) {
            upgradeInfoResponse -> handleUpgradeResponse(this@SetupOnboardActivity, upgradeInfoResponse)
        }

        setContent {
            val navController = rememberNavController()
            // The start destination must name a route in the graph built by setupWelcomeScreen;
            // otherwise NavHost throws when the graph is built.
            NavHost(navController = navController, startDestination = "setup_onboard_welcome_screen_route") {
                setupWelcomeScreen(
                    onCreateAccountClick = {
                        registrationLauncher.launch(Intent(this@SetupOnboardActivity, SetupRegistrationActivity::class.java))
                    },
                    onHaveAnAccountClick = {
                        loginLauncher.launch(Intent(this@SetupOnboardActivity, LoginActivity::class.java))
                    },
                    privacyDecline = {
                        exitAPP(this@SetupOnboardActivity)
                    }
                )
            }
        }
    }
}
