/*
 * Draws the mode settings list for the inner ModeSettings route and reacts to the security-area
 * load result, which is passed in as State. A failed load sends the inner controller to the Error
 * route. A pending load shows the spinner, and the list is drawn in every case. Each item
 * navigates with the fragment's NavController, not the inner one, through the fragment's navigate
 * extension with a fixed graph resource as fallback.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.NavSecurityAreasDirections
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.security_areas.ModeSettings
import com.brabefen.luna.alarms.security_areas.VolumeSettings
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.MainTheme

internal class HubSettingsListContent(
        private val fragment: AlarmHubSettingsFragment,
        private val result: State<ViewModelResult<List<SecurityArea>>>,
        private val controller: NavHostController
) {

    @Composable
    fun Content(paddingValues: PaddingValues) {
        val viewState = result.value
        if(viewState is ViewModelResult.Failure) {
            // Keyed on Unit, so it runs once while the Failure branch stays composed; leaving
            // Failure and returning to it starts the effect again.
            LaunchedEffect(Unit) {
                NavigateToErrorCoroutine(controller).run()
            }
        } else if(viewState is ViewModelResult.Processing) {
            ProgressSpinnerModalDefaultText()
        }

        // Padding from the Scaffold keeps the list clear of the top bar.
        Column(modifier = Modifier.padding(paddingValues)) {
            PelneTroParagraphMediumText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing16),
                    text = stringResource(2132085881)
            )

            PelneTroListItem(
                    text = stringResource(2132083360),
                    subtitle = stringResource(2132083363),
                    onClick = {
                        val controller = fragment.findNavController()
                        val directions = NavSecurityAreasDirections.actionGlobalToModeSettings(ModeSettings.AWAY)
                        with(fragment) { controller.navigate(directions, 2131886103) }
                    }
            )

            // Same flow as the item above, with HOME instead of AWAY.
            PelneTroListItem(
                    text = stringResource(2132085032),
                    subtitle = stringResource(2132085035),
                    onClick = {
                        val controller = fragment.findNavController()
                        val directions = NavSecurityAreasDirections.actionGlobalToModeSettings(ModeSettings.HOME)
                        with(fragment) { controller.navigate(directions, 2131886103) }
                    }
            )

            PelneTroListItem(
                    text = stringResource(2132084366),
                    subtitle = stringResource(2132084368),
                    onClick = {
                        val controller = fragment.findNavController()
                        val directions = NavSecurityAreasDirections.actionGlobalToVolumeSettings(
                                VolumeSettings.DISARM_CONFIRMATION, ModeSettings.NONE
                        )
                        with(fragment) { controller.navigate(directions, 2131886103) }
                    }
            )
        }
    }
}
