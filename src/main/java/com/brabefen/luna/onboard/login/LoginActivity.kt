/*
 * Hosts the sign-in navigation graph and finishes sign-in once any route reports success. One
 * activity-scoped LoginViewModel is handed to the form and is also fed by the WeChat callbacks
 * this activity receives, so a partner result lands in the state the form observes. The form's
 * callbacks push the verification route with four path arguments, start the partner-account
 * activity, open links or push the forgot-password graph. Both a verified code and the form's own
 * success lead to completeSignIn, which starts the next activity, queues push-token registration
 * and closes with RESULT_OK.
 */
package com.brabefen.luna.onboard.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.model.FcmTokenInfo
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.onboard.common.OnboardVerifyScreen
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModelFactory
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.dto.OnboardLoginType
import com.brabefen.luna.onboard.forgotpwd.navigation.forgotMyPwdGraph
import com.brabefen.luna.onboard.login.ui.LoginScreen
import com.brabefen.luna.onboard.login.vm.LoginViewModel
import com.brabefen.luna.onboard.third.party.OnboardThirdPartyActivity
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

/**
 * Host of the sign-in flow, started for a result by the welcome screen: the sign-in form, the code
 * verification a sign-in may ask for, and the forgot-password steps. A signed-in user goes on to the
 * first data sync and RESULT_OK closes onboarding; the top bar's back arrow cancels.
 */
@AndroidEntryPoint
class LoginActivity : ComponentActivity(), ThirdPartyAccountAuthResponseListener {

    /**
     * Hilt fills these fields during super.onCreate, before setContent runs, so the WeChat and
     * support callbacks can use them.
     */
    @Inject
    lateinit var thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Scoped to the activity rather than to a navigation entry. That is why it is passed to
     * LoginScreen explicitly, and why the listener callbacks below reach the same instance.
     */
    val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = ROUTE_LOGIN) {
                    composable(ROUTE_LOGIN) {
                        // onBack finishes without calling setResult, so the caller gets the
                        // default RESULT_CANCELED.
                        LoginScreen(
                            viewModel = viewModel,
                            onBack = ::finish,
                            onLoginSuccess = ::completeSignIn,
                            onNeedVerify = { stepToken, identifier, isCountingDown, requireReCaptcha ->
                                navController.navigate("$ROUTE_VERIFY/$stepToken/$identifier/$isCountingDown/$requireReCaptcha")
                            },
                            onNavigateThirdParty = { identifier, credential, stepToken ->
                                startActivity(OnboardThirdPartyActivity.createIntent(this@LoginActivity, identifier, credential, stepToken))
                            },
                            onPrivacyClick = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                            onResetPassword = { navController.navigate(ROUTE_FORGOT_PWD) },
                            onWechatClick = ::signInWithWechat,
                            onGoogleClick = { viewModel.loginWithGoogle(this@LoginActivity) },
                        )
                    }
                    // The values travel as path segments, e.g.
                    // login_verify/<token>/<identifier>/true/false. stepToken and identifier are
                    // read back as strings, and the two flags as booleans parsed from their text.
                    // A missing argument falls back to an empty string or false.
                    composable(
                        "$ROUTE_VERIFY/{stepToken}/{identifier}/{countingDown}/{requireReCaptcha}",
                        arguments = listOf(
                            navArgument("countingDown") { type = NavType.BoolType },
                            navArgument("requireReCaptcha") { type = NavType.BoolType },
                        ),
                    ) { entry ->
                        val args = entry.arguments
                        // The code of a sign-in signs the account in, as a sign-up's does.
                        val vm = hiltViewModel<OnboardVerifyViewModel, OnboardVerifyViewModelFactory> { factory ->
                            factory.create(
                                args?.getString("stepToken") ?: "", args?.getString("identifier") ?: "",
                                args?.getBoolean("countingDown") ?: false, args?.getBoolean("requireReCaptcha") ?: false,
                                OnboardFlowType.SIGNUP,
                            )
                        }
                        // Back pops only this entry and returns to the form with its state. A
                        // verified code goes straight to completeSignIn, as a sign-in without
                        // verification does.
                        OnboardVerifyScreen(vm, onPopupBack = { navController.popBackStack() }, onContinue = { completeSignIn() })
                    }
                    // Quitting and finishing the reset both pop back to the form without removing
                    // it (inclusive is false), so the user lands on the same sign-in form.
                    forgotMyPwdGraph(
                        navController,
                        ROUTE_FORGOT_PWD,
                        onQuit = { navController.popBackStack(ROUTE_LOGIN, false) },
                        onNavigateToSupport = { startActivity(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT)) },
                        onSuccess = { navController.popBackStack(ROUTE_LOGIN, false) },
                    )
                }
            }
        }
    }

    /** Signed in: on to the keychain through the first data sync, with the push token registered. */
    private fun completeSignIn() {
        // Order matters to the caller: the next activity starts first, and setResult comes before
        // finish so that RESULT_OK is the result delivered.
        startActivity(FirstTimeSetupActivity.createIntent(this))
        // The request carries a null token value and the SIGN_IN tag. It is handed to
        // WorkRequestSubmitter instead of being run inside this activity.
        WorkRequestSubmitter.submit(TokenRegistrationWorker.createRequest(FcmTokenInfo(null, TokenRegistrationWorker.DEBUG_FCM.SIGN_IN)))
        setResult(RESULT_OK)
        finish()
    }

    private fun signInWithWechat() {
        // Registers, adds the listener keyed by this class's simple name, then binds. The listener
        // is in place before binding starts, so the answer can reach onThirdPartyAccountResponse.
        thirdPartyAccountAuthHelper.registerThirdPartyAccount(this)
        thirdPartyAccountAuthHelper.addThirdPartyAccountAuthResponseListener(LoginActivity::class.java.simpleName, this)
        thirdPartyAccountAuthHelper.bindThirdPartyAccount(this, LoginActivity::class.java.simpleName)
    }

    override fun onThirdPartyAccountResponse(loginType: LoginType, code: String) {
        // loginType is not read: every answer becomes a WeChat sign-in whose identifier is the
        // WECHAT type value and whose credential is the returned code.
        viewModel.loginWithType(OnboardLoginType.Wechat(LoginType.WECHAT.value, code))
    }

    override fun onWechatAuthError(exception: ThirdPartyAccountAuthException) {
        // The failure goes to the same view model the form observes.
        viewModel.onAuthError()
    }

    private companion object {
        /**
         * ROUTE_VERIFY is a prefix that the four path arguments follow. ROUTE_FORGOT_PWD is both
         * the route pushed from the form and the route handed to forgotMyPwdGraph.
         */
        const val ROUTE_LOGIN = "login"
        const val ROUTE_VERIFY = "login_verify"
        const val ROUTE_FORGOT_PWD = "login_forgot_pwd"
    }
}
