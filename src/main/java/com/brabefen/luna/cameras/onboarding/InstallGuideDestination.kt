/*
 * Shows the installation guide screen with one button whose label and click action depend on
 * viewModel.reonboarding. When the flag is set, the button calls the re-onboarding callback.
 * Otherwise it navigates to the "installation_guide_entry" route.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

class InstallGuideDestination(
    private val viewModel: CameraOnboardViewModel,
    private val navController: NavHostController,
    private val serial: String,
    // Callback to be invoked in the re-onboarding flow
    private val onReonboardingComplete: () -> Unit
) {
    
    @Composable
    fun InstallGuideContent(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val installationGuideTitle = stringResource(2132087073)
        val installationGuideInfoMessage = stringResource(2132084324)
        // The label is picked during composition, but the click handler reads reonboarding again
        // when it is clicked, so both follow the view model's current flag.
        val installationGuideButtonMessage =
            if (viewModel.reonboarding) {
                stringResource(2132082963)
            } else {
                stringResource(2132083860)
            }
        SingleButtonInformationScreen(
            title = installationGuideTitle,
            infoMessage = installationGuideInfoMessage,
            primaryButtonText = installationGuideButtonMessage,
            onPrimaryButtonClick = {
                if (viewModel.reonboarding) {
                    // In re-onboarding the host callback takes over and no onboarding route is
                    // pushed.
                    onReonboardingComplete()
                } else {
                    // First-time onboarding continues by pushing the installation_guide_entry
                    // route onto the back stack.
                    navController.navigate("installation_guide_entry")
                }
            }
        )
    }
}
