/*
 * Preview content that draws EagleSettingSlider at value 5 of a 0..10 range, with callbacks that
 * do nothing.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel

internal object EagleSettingSliderBigStepPreview {
    @Composable
    fun Content() {
        EagleSettingSlider(
            modifier = Modifier,
            range = 0..10,
            viewState = CameraSettingsViewModel.ViewState.ChangeIntSettingViewState(
                value = 5
            ),
            contentDescription = "Volume",
            onCreateRightLabel = { "5" },
            onNewIntValueSet = { },
            onDismissBanners = { },
            step = Int.MAX_VALUE,
            description = "Too big stepsize disables steps"
        )
    }
}
