/*
 * Shows a Compose screen saying that a device serial is already registered, with one button
 * leading to a dashboard and a back action that closes the host activity. The fragment reads the
 * serial and product image from a view model scoped to the activity and passes its own navigation
 * methods as callbacks. The composable lays out through SingleButtonInformationScreen and hands
 * the back callback to BackHandler.
 */
package com.brabefen.luna.alarms.common

import androidx.fragment.app.Fragment
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.AlarmDeviceSetupDataViewModel
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DeviceAlreadyRegisteredFragment: Fragment() {
    /**
     * Scoped to the activity, so this fragment sees the setup data that other screens of the same
     * activity stored in the view model.
     */
    private val viewModel: AlarmDeviceSetupDataViewModel by activityViewModels()

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                // When mainImageUrls is null, an empty string is passed as the image URL.
                DeviceAlreadyRegisteredScreen(
                    viewModel.alarmSetupData.serial,
                    viewModel.deviceResources.mainImageUrls?.productImage ?: "",
                    ::openDashboard,
                    ::finishActivity
                )
            }
        }
    }

    private fun openDashboard(){
        // The feature flag chooses between HomeActivity and KeychainActivity; both intents get the
        // same true argument.
        if (AppFeaturesModel.isEnableNewDashboard()){
            requireActivity().startActivity(HomeActivity.createIntent(requireActivity(), true))
        } else {
            requireActivity().startActivity(KeychainActivity.createIntent(requireActivity(), true))
        }
    }

    private fun finishActivity(){
        // Finishes the host activity as a whole rather than popping only this fragment.
        requireActivity().finish()
    }

}

/**
 * onButtonClick defaults to a no-op, while onBack must be supplied.
 */
@Composable
fun DeviceAlreadyRegisteredScreen(
    serialNumber: String,
    imageUrl: String,
    onButtonClick: () -> Unit = {},
    onBack: () -> Unit
) {
    SingleButtonInformationScreen(
        title = stringResource(id = R.string.luna_devicesetup_alarmalreadyregistered_title),
        infoMessage = stringResource(id = R.string.luna_devicesetup_alarmalreadyregistered_caption, serialNumber),
        primaryButtonText = stringResource(id = R.string.luna_common_dashboard),
        onPrimaryButtonClick = onButtonClick,
        productImageUrl = imageUrl
    )

    // Gets a lambda that calls onBack, with enabled set to true; in the fragment, onBack finishes
    // the activity.
    BackHandler(
        enabled = true,
        onBack = { onBack() }
    )
}
