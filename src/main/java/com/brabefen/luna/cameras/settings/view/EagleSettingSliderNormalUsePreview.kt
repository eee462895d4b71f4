/*
 * Previews the settings slider in a plain case: value 5 within 0..10, a fixed right label of "5",
 * and callbacks that do nothing, so the shown value never moves.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel

@Composable
fun EagleSettingSliderNormalUsePreview() {
    EagleSettingSlider(
        Modifier,
        CameraSettingsViewModel.ViewState.ChangeIntSettingViewState(
            value = 5,
        ),
        "Normal use",
        range = 0..10,
        contentDescription = "Volume",
        onCreateRightLabel = { "5" },
        onNewIntValueSet = { _ -> },
        onDismissBanners = {},
    )
}
