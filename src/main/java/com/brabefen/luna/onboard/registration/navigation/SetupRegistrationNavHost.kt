/*
 * Builds the registration flow as a Compose navigation graph. The account-creation screen opens
 * phone verification by putting a step token, an identifier and two flags into the route.
 * Verification either goes back or moves on to profile completion, whose callback ends the flow.
 * The other callbacks pass straight through to the account-creation screen.
 */
package com.brabefen.luna.onboard.registration.navigation

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel

@Composable
fun SetupRegistrationNavHost(
    model: SetupCreateAccountViewModel,
    onFinishActivity: () -> Unit,
    onRegistrationFinish: () -> Unit,
    onLogin: () -> Unit,
    onPrivacyPolicy: (String) -> Unit,
    navigateToWeb: (Intent) -> Unit,
    onSignInWithWechat: () -> Unit = {},
    onSignInWithGoogle: () -> Unit = {},
    onNavigateKeychain: () -> Unit = {},
    onNavigateThirdParty: (String, String, String) -> Unit,
    route: String = "setup_onboard_create_account_screen_route"
) {
    // All three screens share this one remembered controller, so the back stack they move through
    // persists across recompositions.
    val navController = rememberNavController()
    NavHost(
        navController,
        startDestination = route
    ) {
        setupCreateAccountScreen(
            model,
            onPrivacyPolicy,
            { stepToken, identifier, isSignUp, isPhoneNumberFlow ->
                navController.navigate("setup_onboard_phone_verify_screen_route/$stepToken/$identifier/$isSignUp/$isPhoneNumberFlow")
            },
            navigateToWeb,
            onLogin,
            onFinishActivity,
            onSignInWithWechat = onSignInWithWechat,
            onSignInWithGoogle = onSignInWithGoogle,
            onNavigateKeychain = onNavigateKeychain,
            onNavigateThirdParty = onNavigateThirdParty,
        )

        setupPhoneVerifyScreen(
            {
                // Popping leaves verification and shows the previous back-stack entry.
                navController.popBackStack()
            },
            {
                navController.navigateToSetupCompleteProfileScreen()
            },
        )

        // Only this screen receives the finish callback.
        setupCompleteProfileScreen(
            onRegistrationFinish,
        )
    }
}
