package com.brabefen.luna.onboard.registration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.brabefen.luna.onboard.login.LoginActivity
import com.brabefen.luna.onboard.third.party.OnboardThirdPartyActivity
import com.brabefen.luna.onboard.registration.navigation.SetupRegistrationNavHost
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Host of the create-account flow (form, code verification, profile), started for a result by
 * the welcome screen: RESULT_OK closes onboarding, anything else returns to the welcome screen.
 * A finished sign-up goes on to the first data sync, as a sign-in does.
 */
@AndroidEntryPoint
class SetupRegistrationActivity : ComponentActivity() {

    val viewModel: SetupCreateAccountViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                SetupRegistrationNavHost(
                    model = viewModel,
                    onFinishActivity = ::finish,
                    onRegistrationFinish = {
                        startActivity(FirstTimeSetupActivity.createIntent(this))
                        setResult(RESULT_OK)
                        finish()
                    },
                    onLogin = {
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    },
                    onPrivacyPolicy = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    navigateToWeb = ::startActivity,
                    onNavigateThirdParty = { identifier, credential, stepToken ->
                        startActivity(OnboardThirdPartyActivity.createIntent(this, identifier, credential, stepToken))
                    },
                )
            }
        }
    }
}
