/*
 * Hosts the create-account screens in one Compose nav host and turns its callbacks into activity
 * moves: opening the sign-in screen, opening links, starting the partner sign-in screen, or
 * finishing. WeChat sign-in runs through the injected auth helper, which answers through the
 * listener methods, and these pass the result to the view model. completeSignUp is the only place
 * that sets RESULT_OK.
 */
package com.brabefen.luna.onboard.registration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.login.LoginActivity
import com.brabefen.luna.onboard.third.party.OnboardThirdPartyActivity
import com.brabefen.luna.onboard.registration.navigation.SetupRegistrationNavHost
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Host of the create-account flow (form, code verification, profile), started for a result by
 * the welcome screen: RESULT_OK closes onboarding, anything else returns to the welcome screen.
 * A finished sign-up, or a partner sign-in from the form, goes on to the first data sync, as a sign-in does.
 */
@AndroidEntryPoint
class SetupRegistrationActivity : ComponentActivity(), ThirdPartyAccountAuthResponseListener {

    /**
     * Hilt sets this lateinit field during onCreate. Reading it any earlier throws.
     */
    @Inject
    lateinit var thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper

    /**
     * Scoped to this activity, so the instance survives configuration changes and is the model
     * every nav-host screen receives.
     */
    val viewModel: SetupCreateAccountViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                // onLogin finishes without calling setResult, so the caller gets RESULT_CANCELED.
                // Both onRegistrationFinish and onNavigateKeychain lead to completeSignUp.
                SetupRegistrationNavHost(
                    model = viewModel,
                    onFinishActivity = ::finish,
                    onRegistrationFinish = ::completeSignUp,
                    onLogin = {
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    },
                    onPrivacyPolicy = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    navigateToWeb = ::startActivity,
                    onSignInWithWechat = ::signInWithWechat,
                    onSignInWithGoogle = { viewModel.loginWithGoogle(this) },
                    onNavigateKeychain = ::completeSignUp,
                    onNavigateThirdParty = { identifier, credential, stepToken ->
                        startActivity(OnboardThirdPartyActivity.createIntent(this, identifier, credential, stepToken))
                    },
                )
            }
        }
    }

    /**
     * setResult must run before finish() so that RESULT_OK reaches the caller.
     */
    private fun completeSignUp() {
        startActivity(FirstTimeSetupActivity.createIntent(this))
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Registers with the helper, adds this activity as a listener under its simple class name,
     * then binds. The answer comes back through onThirdPartyAccountResponse or onWechatAuthError.
     */
    private fun signInWithWechat() {
        thirdPartyAccountAuthHelper.registerThirdPartyAccount(this)
        thirdPartyAccountAuthHelper.addThirdPartyAccountAuthResponseListener(SetupRegistrationActivity::class.java.simpleName, this)
        thirdPartyAccountAuthHelper.bindThirdPartyAccount(this, SetupRegistrationActivity::class.java.simpleName)
    }

    /**
     * loginType is ignored. The submit always sends the SOCIAL identifier type, LoginType.WECHAT
     * and the returned code.
     */
    override fun onThirdPartyAccountResponse(loginType: LoginType, code: String) {
        viewModel.onContinueSubmitWithThirdParty(IdentifierType.SOCIAL.type, LoginType.WECHAT.value, code)
    }

    override fun onWechatAuthError(exception: ThirdPartyAccountAuthException) {
        viewModel.onAuthError()
    }
}
