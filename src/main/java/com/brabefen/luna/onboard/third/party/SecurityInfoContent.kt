/*
 * Renders the security-info step of the third-party onboarding graph. render gets a Hilt view
 * model and passes two callbacks to the screen. The first navigates to ThirdPartyOnboardVerify
 * with the step token, identifier, account-exists and third-party flags, tagged with the
 * THIRD_PARTY flow type. The second finishes the hosting activity, which closes the whole flow.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyOnboardVerify
import com.brabefen.luna.onboard.third.party.ui.ThirdPartySecurityInfoScreen
import com.brabefen.luna.onboard.third.party.vm.ThirdPartySecurityInfoViewModel

/**
 * Holds the controller and activity so that the callbacks built in render can navigate or finish.
 */
class SecurityInfoContent(private val controller: NavHostController, private val activity: OnboardThirdPartyActivity): ContentToRender {

    @Composable
    override fun render(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // hiltViewModel scopes the view model to the current navigation entry. Its state survives
        // recomposition and is cleared once the entry leaves the back stack.
        val viewModel: ThirdPartySecurityInfoViewModel = hiltViewModel<ThirdPartySecurityInfoViewModel>()
        ThirdPartySecurityInfoScreen(
            viewModel,
            { stepToken: String, identifier: String, accountExist: Boolean, isThirdParty: Boolean ->
                controller.navigate(ThirdPartyOnboardVerify(stepToken, identifier, accountExist, isThirdParty, OnboardFlowType.THIRD_PARTY))
            },
            activity::finish
        )
    }
}
