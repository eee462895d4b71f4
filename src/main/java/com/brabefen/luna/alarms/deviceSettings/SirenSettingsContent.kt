/*
 * Builds the siren settings screen in Compose: a Scaffold with a top bar that only handles back
 * navigation, and a body that receives the siren, the view model and every action callback. Two
 * banners lie over the Scaffold, one for save and one for delete. The class keeps no state of its
 * own. Visibility comes from the two MutableState<Boolean> flags passed in, and each dismissal
 * hands the banner's reported value to updatePositiveState or updateNegativeState.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.Siren
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner

/**
 * Every constructor value is passed on unchanged to child composables. The color Int goes through
 * Color(color), so it is read as a packed ARGB value and used as the background of both banners.
 */
class SirenSettingsContent(
    private val color: Int,
    private val onBackClick: () -> Unit,
    private val siren: Siren,
    private val onDismiss: () -> Unit,
    private val model: AlarmDeviceSettingsViewModel,
    private val onDeviceSelected: (AlarmDevice) -> Unit,
    private val onVolumeSelected: (VolumeOption) -> Unit,
    private val onSirenTestClick: () -> Unit,
    private val onVolumeClick: () -> Unit,
    private val onSoundClick: () -> Unit,
    private val onDeleteClick: () -> Unit,
    private val onSaveClick: () -> Unit,
    private val positiveState: MutableState<Boolean>,
    private val negativeState: MutableState<Boolean>
) {

    /**
     * Reading positiveState.value and negativeState.value here makes this function recompose
     * whenever either flag changes.
     */
    @Composable
    fun Content() {
        // Box draws its children in declaration order, so the banners declared after the Scaffold
        // appear on top of it, aligned to the top-start corner.
        Box(contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = {
                    SirenSettingsBarContent(
                        onBackClick = onBackClick
                    )
                },
                content = {
                    SirenSettingsBodyContent(
                        siren = siren,
                        onDismiss = onDismiss,
                        model = model,
                        onDeviceSelected = onDeviceSelected,
                        onVolumeSelected = onVolumeSelected,
                        onSirenTestClick = onSirenTestClick,
                        onVolumeClick = onVolumeClick,
                        onSoundClick = onSoundClick,
                        onDeleteClick = onDeleteClick,
                        onSaveClick = onSaveClick
                    )
                }
            )
            // The banners report their new visibility; it is written straight back into the state.
            PelneTroPositiveBanner(
                text = stringResource(id = R.string.button_save),
                isVisible = positiveState.value,
                backgroundColor = Color(color),
                isDismissible = true,
                onDismiss = {
                    positiveState.updatePositiveState(it)
                }
            )
            // This banner shares the top-start slot with the positive one, so if both flags are
            // true they overlap.
            PelneTroNegativeBanner(
                text = stringResource(id = R.string.button_delete),
                isVisible = negativeState.value,
                backgroundColor = Color(color),
                isDismissible = true,
                showIcon = true,
                onDismiss = {
                    negativeState.updateNegativeState(it)
                }
            )
        }
    }

}
