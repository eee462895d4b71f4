/*
 * Lays out the firmware update screen while an update runs, inside the caller's padding. A
 * description sits at the top and a loading spinner sits in the free space below it. A button dock
 * at the bottom holds no button, only a spacer the height of a medium button. KeepScreenOn is
 * called each time this content composes, ahead of the layout.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.utils.KeepScreenOn
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * Provides the Content for the LockFirmwareUpdateScreen
 */
object LockFirmwareUpdateScreenContent {
    /**
     * The padding from the caller is applied once, to the whole Column, not to each child.
     */
    val Content = @Composable { innerPadding: PaddingValues ->

        KeepScreenOn()

        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroVerticalSpacer28()

            PelneTroParagraphMediumText(
                text = stringResource(id = R.string.lock_firmware_update_screen_description),
                modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16, vertical = 0.dp)
            )

            // Together with the spacer below the spinner, both weighted 1f, this splits the
            // leftover height evenly around the spinner.
            Spacer(modifier = Modifier.weight(1f))

            // The padding comes after align, so the top spacing20 belongs to the centred box; the
            // spinner itself therefore sits spacing20/2 below the exact middle of the free space.
            PelneTroProgressSpinner(
                contentDescription = stringResource(id = R.string.common_content_description_loading),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 0.dp, top = MainTheme.dimens.spacing20, end = 0.dp, bottom = 0.dp)
                    .padding(horizontal = MainTheme.dimens.spacing16, vertical = 0.dp))

            Spacer(modifier = Modifier.weight(1f))

            // Only a spacer of button height fills the dock
            PelneTroButtonDock(
                content = LockFirmwareUpdateScreenDockSpacer.Content
            )
        }
    }
}
