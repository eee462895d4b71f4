package com.brabefen.luna.onboard.third.party

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/** The third-party sign-in flow of [activity], from its security details step (see [NavHostComposable]). */
@Composable
fun OnboardThirdPartyNavHost(controller: NavHostController, activity: OnboardThirdPartyActivity) {
    remember(activity) { NavHostComposable(activity) }.NavHostContent(controller)
}
