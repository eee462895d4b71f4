/*
 * Draws a top bar, a subtitle and one radio row per AlarmDeviceVolume constant. While
 * securityAreaViewState is Processing, a modal spinner sits on top of it all. A tap marks the row
 * at once and hands the constant to setVolume, which the caller supplies. The spinner follows any
 * update of the selected area, whoever started it.
 */
package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * One sound of a security area: a radio row per [AlarmDeviceVolume], [currentVolume] (a constant's name)
 * selected; a pick is shown selected and goes to [setVolume], and the spinner shows while the area's update is on its way.
 */
@Composable
fun VolumeSettingsContent(
    viewModel: SecurityAreasViewModel,
    title: String,
    subtitle: String,
    colorBackground: Int,
    currentVolume: String,
    setVolume: (AlarmDeviceVolume) -> Unit,
    navigateBack: () -> Unit,
) {
    // Null, Success and Failure all hide the spinner; only an update in flight shows it.
    val updateResult by viewModel.securityAreaViewState.collectAsState()
    // Keyed on currentVolume, so a new value from the caller replaces the local pick. For example,
    // if currentVolume goes from one constant's name to another's, that row becomes selected.
    // While the key stays the same, the user's last tap stays shown.
    var selected by remember(currentVolume) { mutableStateOf(currentVolume) }
    MainTheme {
        // Children of a Box are drawn in order, so the spinner added after the Scaffold covers it.
        Box {
            Scaffold(
                backgroundColor = Color(colorBackground),
                topBar = {
                    PelneTroTopBar(title = title, navIcon = Icons.ARROW_LEFT.resId, onNavClick = navigateBack)
                }
            ) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = subtitle
                    )
                    // Rows are matched by constant name, so a currentVolume that names no constant
                    // leaves every row unselected.
                    AlarmDeviceVolume.values().forEach { volume ->
                        PelneTroRadioItem(
                            title = stringResource(volume.displayNameRes),
                            selected = volume.name == selected,
                            onClick = {
                                selected = volume.name
                                setVolume(volume)
                            }
                        )
                    }
                }
            }
            if (updateResult is ViewModelResult.Processing) {
                PelneTroProgressSpinnerModal(stringResource(R.string.progress_message))
            }
        }
    }
}
