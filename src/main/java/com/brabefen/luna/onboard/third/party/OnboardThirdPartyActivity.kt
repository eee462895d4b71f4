/*
 * Hosts the Compose onboarding flow for third-party sign-in. onCreate applies the theme and passes
 * a fresh nav controller and this activity to OnboardThirdPartyNavHost. createIntent packs the
 * launch values under three keys, and lazy properties read them back, with empty strings as
 * defaults. Callbacks from the third-party auth helper are forwarded to
 * thirdPartyAccountExistViewModel. completeSignIn ends the flow by opening first-time setup.
 */
package com.brabefen.luna.onboard.third.party

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.FcmTokenInfo
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.onboard.dto.IdentifierType
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistViewModel
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.system.notifications.TokenRegistrationWorker
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class OnboardThirdPartyActivity : ComponentActivity(), ThirdPartyAccountAuthResponseListener{

    companion object {
        const val THIRD_PARTY_IDENTIFIER = "third_party_identifier"
        const val THIRD_PARTY_CREDENTIAL = "third_party_credential"
        const val THIRD_PARTY_STEP_TOKEN = "third_party_step_token"

        /**
         * Uses the same keys that the lazy properties read, so values put here come back unchanged
         * through identifier, credential and stepToken.
         */
        fun createIntent(context: Context, identifier: String, credential: String, stepToken: String): Intent {
            return Intent(context, OnboardThirdPartyActivity::class.java)
                .putExtra(THIRD_PARTY_IDENTIFIER, identifier)
                .putExtra(THIRD_PARTY_CREDENTIAL, credential)
                .putExtra(THIRD_PARTY_STEP_TOKEN, stepToken)
        }
    }

    /**
     * This field is not injected, so it must be assigned before either auth callback runs.
     * Otherwise, reading it throws UninitializedPropertyAccessException.
     */
    lateinit var thirdPartyAccountExistViewModel: ThirdPartyAccountExistViewModel

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    @Inject
    lateinit var thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper

    /**
     * The extra is read on first access, after the intent is set. If the extra is absent, the
     * value is "" rather than null.
     */
    val identifier by lazy {
        intent.getStringExtra(THIRD_PARTY_IDENTIFIER) ?: ""
    }

    val credential by lazy {
        intent.getStringExtra(THIRD_PARTY_CREDENTIAL) ?: ""
    }

    val stepToken by lazy {
        intent.getStringExtra(THIRD_PARTY_STEP_TOKEN) ?: ""
    }

    /**
     * These start as null, and nothing in this class sets or reads them.
     */
    var stashedIdentifier: String? = null
    var stashedCredential: String? = null

    /** The phone number and step of the welcome-back sign-in, which the forgot-password steps return to. */
    var welcomeBackPhoneNumber: String = ""
    var welcomeBackStepToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                // rememberNavController keeps the same controller across recompositions of this
                // content.
                val controller = rememberNavController()
                OnboardThirdPartyNavHost(controller = controller, activity = this@OnboardThirdPartyActivity)
            }
        }
    }

    override fun onThirdPartyAccountResponse(loginType: LoginType, code: String) {
        // Submits the social identifier type, the WeChat login value and the code returned by the
        // auth helper.
        thirdPartyAccountExistViewModel.onContinueSubmitWithThirdParty(IdentifierType.SOCIAL.type, LoginType.WECHAT.value, code)
    }

    override fun onWechatAuthError(exception: ThirdPartyAccountAuthException) {
        thirdPartyAccountExistViewModel.onAuthError()
    }

    /**
     * Starts the first-time setup, schedules the push token registration and finishes this activity
     */
    fun completeSignIn() {
        // The calls run in order: open setup, queue token registration tagged SIGN_IN, then close
        // this activity.
        startActivity(FirstTimeSetupActivity.createIntent(this@OnboardThirdPartyActivity))
        WorkRequestSubmitter.submit(TokenRegistrationWorker.createRequest(FcmTokenInfo(null, TokenRegistrationWorker.DEBUG_FCM.SIGN_IN)))
        finish()
    }

    /** Signed in: on to the keychain through the first data sync. */
    fun navigateKeychain() = completeSignIn()
}
