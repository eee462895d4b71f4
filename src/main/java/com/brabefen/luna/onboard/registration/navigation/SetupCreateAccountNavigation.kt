/*
 * Adds the create-account step to a navigation graph and gives a NavController a way to open it.
 * The view model is passed in by the caller rather than created here, so its lifetime is not tied
 * to this destination's back stack entry. Every user action is passed on unchanged as a callback,
 * which leaves all routing decisions to whoever builds the graph.
 */
package com.brabefen.luna.onboard.registration.navigation

import android.content.Intent

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder

import com.brabefen.luna.onboard.registration.ui.SetupCreateAccountScreen
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable

/**
 * The route has no placeholders, so opening it needs no arguments.
 */
const val SETUP_CREATE_ACCOUNT_SCREEN_ROUTE = "setup_onboard_create_account_screen_route"

fun NavController.navigateToSetupCreateAccountScreen() {
    this.navigate(SETUP_CREATE_ACCOUNT_SCREEN_ROUTE)
}

/**
 * onLogin and the WeChat, Google and keychain callbacks default to doing nothing. All the other
 * callbacks have no default and must be supplied.
 */
fun NavGraphBuilder.setupCreateAccountScreen(
    setupCreateAccountViewModel: SetupCreateAccountViewModel,
    onPrivacyPolicy: (url: String) -> Unit,
    navigateToVerify: (sdkToken: String, loginId: String, isRegister: Boolean, requireCaptcha: Boolean) -> Unit,
    navigateToWeb: (filePath: Intent) -> Unit,
    onLogin: () -> Unit = {},
    onBackPressed: () -> Unit,
    onSignInWithWechat: () -> Unit = {},
    onSignInWithGoogle: () -> Unit = {},
    onNavigateKeychain: () -> Unit = {},
    onNavigateThirdParty: (productId: String, locale: String, aaid: String) -> Unit
) {
    this.defaultTransitionComposable(
        route = SETUP_CREATE_ACCOUNT_SCREEN_ROUTE
    ) {
        SetupCreateAccountScreen(
            setupCreateAccountViewModel = setupCreateAccountViewModel,
            onPrivacyPolicy = onPrivacyPolicy,
            navigateToVerify = navigateToVerify,
            navigateToWeb = navigateToWeb,
            onLogin = onLogin,
            onBackPressed = onBackPressed,
            onSignInWithWechat = onSignInWithWechat,
            onSignInWithGoogle = onSignInWithGoogle,
            onNavigateKeychain = onNavigateKeychain,
            onNavigateThirdParty = onNavigateThirdParty
        )
    }
}
