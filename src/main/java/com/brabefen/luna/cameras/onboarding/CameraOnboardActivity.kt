/*
 * Hosts the Compose onboarding flow for one camera, whose serial number must arrive in the intent
 * built by createIntent. On creation it collects the subscription view state, requests the
 * subscription URL for that serial once, and draws the navigation host inside the app theme.
 * Quitting hands clean-up to the onboarding view model, and the screen closes once that view model
 * reports Done. A finished setup opens the home or keychain screen depending on a feature flag,
 * adds the subscription web view if the URL lookup succeeded, then closes this screen.
 */
package com.brabefen.luna.cameras.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.brabefen.luna.R
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.disposables.CompositeDisposable

@AndroidEntryPoint
class CameraOnboardActivity : ComponentActivity() {
    /**
     * This is read lazily on first use, which happens during composition. A launch without the
     * extra therefore throws IllegalStateException at that point, not when the activity is
     * constructed.
     */
    private val serialNumber: String by lazy {
        intent.getStringExtra(EXTRA_CAMERA_SERIAL)
            ?: error("Attempting to onboard an eagle camera without supplying a serial number")
    }

    private val cameraOnboardViewModel: CameraOnboardViewModel by viewModels()
    private val subscriptionViewModel: SubscriptionViewModel by viewModels()

    private val disposables = CompositeDisposable()

    companion object {
        const val EXTRA_CAMERA_SERIAL = "eagle_doorbell_cam_capabilities"
        const val EXTRA_SETUP_RESOURCES = "eagle_doorbell_cam_setup_resources"
        const val EXTRA_RE_ONBOARD = "eagle_camera_reonboard"

        // reonboard defaults to false. setupResources goes in as an extra, so
        // SetupResourcesResponse must be Parcelable or Serializable for putExtra to accept it.
        fun createIntent(
            context: Context,
            serialNumber: String,
            setupResources: SetupResourcesResponse,
            reonboard: Boolean = false
        ): Intent {
            return Intent(context, CameraOnboardActivity::class.java).apply {
                putExtra(EXTRA_CAMERA_SERIAL, serialNumber)
                putExtra(EXTRA_SETUP_RESOURCES, setupResources)
                putExtra(EXTRA_RE_ONBOARD, reonboard)
            }
        }
    }

    override fun finish() {
        super.finish()
        disposables.dispose()
        // This runs after every finish call, including the one triggered by clean-up. It keeps the
        // next screen still while this one fades out.
        overridePendingTransition(R.anim.anim_no_change, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val subscriptionViewState = subscriptionViewModel
                .subscriptionViewState
                .collectAsState()

            // Keyed on Unit, so the URL request runs once when this enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                subscriptionViewModel.getSubscriptionsUrl(serialNumber)
            }

            MainTheme {
                onboardContent(
                    context = this@CameraOnboardActivity,
                    subscriptionViewState = subscriptionViewState
                )
            }
        }
    }

    /**
     * The onboarding screens. Quitting cleans up what was registered so far and closes the screen
     * once the clean-up is done; a finished setup goes on to the dashboard.
     */
    @Composable
    private fun onboardContent(
        context: Context,
        subscriptionViewState: State<SubscriptionViewModel.SubscriptionViewState?>
    ) {
        val cleanUpState = cameraOnboardViewModel.onBoardingCleanUpState.collectAsState()
        // Calling finish inside an effect makes it run once after composition, not during it.
        if (cleanUpState.value == CameraOnboardViewModel.OnboardingCleanUpState.Done) {
            LaunchedEffect(Unit) { finish() }
        }
        CameraOnboardNavHost(
            cameraOnboardViewModel = cameraOnboardViewModel,
            serialNumber = serialNumber,
            onQuitRegistrationConfirmed = { cameraOnboardViewModel.cleanUp(context) },
            onSetupSuccess = { navigateToDashboard(subscriptionViewState.value) }
        )
    }

    private fun openSubscriptionWebview(url: String) {
        startActivity(
            PremiumWebviewActivity.createIntent(
                this,
                url,
                true,
                true,
                true
            )
        )
    }

    private fun navigateToDashboard(subscriptionViewState: SubscriptionViewModel.SubscriptionViewState?) {
        if (AppFeaturesModel.isEnableNewDashboard()) {
            startActivity(
                HomeActivity.createIntent(this, true)
            )
        } else {
            startActivity(
                KeychainActivity.createIntent(
                    this,
                    true
                )
            )
        }

        (subscriptionViewState as? SubscriptionViewModel.SubscriptionViewState.Success)?.let {
            // This starts after the dashboard, so the web view sits above it. Any other state, or
            // null, skips it.
            openSubscriptionWebview(it.fullSubscriptionUrl)
        }

        // Closes onboarding, so going back from the dashboard does not return here.
        finish()
    }
}
