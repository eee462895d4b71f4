/*
 * Previews the slider with 0 passed positionally before the range 10..60, the case its title
 * names; the value 11 lies inside that range and matches the "11 sec" label.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel

@Composable
fun EagleSettingSliderSmallStepPreview() {
    EagleSettingSlider(
        Modifier,
        CameraSettingsViewModel.ViewState.ChangeIntSettingViewState(
            value = 11,
        ),
        "Too small stepsize clamps stepsize to 1",
        0,
        10..60,
        onCreateRightLabel = { "11 sec" },
        onNewIntValueSet = { _ -> },
        onDismissBanners = {},
    )
}
