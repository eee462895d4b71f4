/*
 * Builds the account-exists screen of the third-party onboarding flow and connects its callbacks
 * to the activity and the navigation controller. The composable gets a Hilt view model and stores
 * it on the activity, where the companion helpers later read it. It then hands the screen
 * callbacks that register and bind the third-party account, log in with Google, finish the
 * activity, open the keychain, or navigate to the security-info or verify destinations. The verify
 * destination is always tagged with the THIRD_PARTY flow type.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyOnboardVerify
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartySecurityInfo
import com.brabefen.luna.onboard.third.party.ui.ThirdPartyAccountExistScreen
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistViewModel

internal class AccountExistRoute(
    private val activity: OnboardThirdPartyActivity,
    private val navController: NavHostController
) {

    @Composable
    fun AnimatedContentScope.composeAccountExistScreen(backStackEntry: NavBackStackEntry) {
        // The view model must be on the activity before loginWithGoogle runs, because that helper
        // reads it from there; every recomposition assigns it again.
        activity.thirdPartyAccountExistViewModel = hiltViewModel<ThirdPartyAccountExistViewModel>()
        val accountExist = activity.thirdPartyAccountExistViewModel

        // Keying remember on the activity keeps the same callback instances across recompositions
        // for as long as the activity does not change.
        val finishAction = remember(activity) { FinishRef(activity) }
        val navigateAction = remember(activity) { KeychainNavigationRef(activity) }

        // Arguments are positional, so their order must match the screen's parameters. The two
        // navigation lambdas take their values in different orders: security info takes
        // identifier, credential, stepToken, while verify takes stepToken first.
        ThirdPartyAccountExistScreen(
            accountExist,
            { registerAndBindAuth(activity) },
            { loginWithGoogle(activity) },
            finishAction,
            navigateAction,
            { identifier, credential, stepToken ->
                navigateToSecurityInfo(navController, identifier, credential, stepToken)
            },
            { stepToken, identifier, showFrequentOperation, requireRecaptcha ->
                navigateToOnboardVerify(navController, stepToken, identifier, showFrequentOperation, requireRecaptcha)
            }
        )
    }

    companion object {
        /**
         * The activity is added as the response listener, under its simple class name, before the
         * bind call is made with that same name.
         */
        fun registerAndBindAuth(activity: OnboardThirdPartyActivity) {
            activity.thirdPartyAccountAuthHelper.registerThirdPartyAccount(activity)
            activity.thirdPartyAccountAuthHelper.addThirdPartyAccountAuthResponseListener(
                OnboardThirdPartyActivity::class.java.simpleName,
                activity
            )
            activity.thirdPartyAccountAuthHelper.bindThirdPartyAccount(
                activity,
                OnboardThirdPartyActivity::class.java.simpleName
            )
        }

        fun loginWithGoogle(activity: OnboardThirdPartyActivity) {
            activity.thirdPartyAccountExistViewModel.loginWithGoogle(activity)
        }

        fun navigateToSecurityInfo(
            navController: NavHostController,
            identifier: String,
            credential: String,
            stepToken: String
        ) {
            navController.navigate(ThirdPartySecurityInfo(identifier, credential, stepToken))
        }

        fun navigateToOnboardVerify(
            navController: NavHostController,
            stepToken: String,
            identifier: String,
            showFrequentOperation: Boolean,
            requireRecaptcha: Boolean
        ) {
            // The flow type THIRD_PARTY is what VerifyRoute.navigateAfterVerify later checks, and
            // it leads to complete-profile rather than password reset.
            navController.navigate(
                ThirdPartyOnboardVerify(
                    stepToken,
                    identifier,
                    showFrequentOperation,
                    requireRecaptcha,
                    OnboardFlowType.THIRD_PARTY
                )
            )
        }
    }

    /**
     * Screen callback that holds the activity and finishes it when invoked.
     */
    internal class FinishRef(private val activity: OnboardThirdPartyActivity) : Function0<Unit> {
        override fun invoke() = activity.finish()
    }

    internal class KeychainNavigationRef(private val activity: OnboardThirdPartyActivity) : Function0<Unit> {
        override fun invoke() = activity.navigateKeychain()
    }
}
