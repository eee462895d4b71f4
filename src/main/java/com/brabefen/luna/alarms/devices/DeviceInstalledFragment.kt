/*
 * Shows the installation-complete step of the alarm device setup as a Compose screen hosted in a
 * fragment. The fragment reads the product image URL from the setup view model shared across the
 * activity, and passes it with two navigation callbacks to a stateless composable. That composable
 * fills the single-button information layout with fixed strings. Back pops the navigation stack,
 * and the button moves on to the step that offers setting up another device.
 */
package com.brabefen.luna.alarms.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import dagger.hilt.android.AndroidEntryPoint

/** A paired alarm device's installation in its place (the setup's installation guide); continuing offers another device. */
@AndroidEntryPoint
class DeviceInstalledFragment : Fragment() {

    /**
     * Scoped to the activity, so this is the same instance the earlier setup steps filled with
     * device data.
     */
    private val setupDataViewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // A null image map or a null product image both become an empty string, so the
                // screen always receives a String.
                DeviceInstalledScreen(
                    setupDataViewModel.deviceResources.mainImageUrls?.productImage.orEmpty(),
                    onNavigateBack = { findNavController().popBackStack() },
                    onContinue = { findNavController().navigate(R.id.action_installationGuide_to_setupAnotherDeviceFragment) },
                )
            }
        }
}

@Composable
fun DeviceInstalledScreen(productImageUrl: String, onNavigateBack: () -> Unit, onContinue: () -> Unit) {
    // The back icon is always shown, so onNavigateBack is always reachable from this screen.
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.alarm_setup_hub_installed_title),
        subtitle = stringResource(id = R.string.alarm_setup_hub_installed_body),
        productImageUrl = productImageUrl,
        showBackIcon = true,
        primaryButtonText = stringResource(id = R.string.alarm_setup_hub_installed_button),
        onBackClick = onNavigateBack,
        onPrimaryButtonClick = onContinue
    )
}

@Preview
@Composable
fun DeviceInstalledScreenPreview() {
    // Renders with an empty image URL and no-op callbacks, so the preview needs no view model or
    // navigation.
    DeviceInstalledScreen(
        productImageUrl = "",
        onNavigateBack = {},
        onContinue = {}
    )
}
