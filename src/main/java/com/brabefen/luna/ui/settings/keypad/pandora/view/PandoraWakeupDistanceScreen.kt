/*
 * Shows a settings screen where the user picks one of three wake-up distances from radio items,
 * wrapped in the app theme, a full-size surface and a scaffold with a top bar.
 * PandoraWakeupDistanceScreen builds that frame, handing the NavController to SettingTopBar and
 * the scaffold's inner padding to Content. The selection is held only as remembered state inside
 * Content, and nothing here passes it on.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

@Composable
internal fun PandoraWakeupDistanceScreen(
    controller: NavController = rememberNavController()
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    SettingTopBar(controller)
                }
            ) {
                // The scaffold's inner padding keeps the list from being drawn under the top bar.
                Content(modifier = Modifier.padding(it))
            }
        }
    }
}

@Composable
private fun Content(modifier: Modifier = Modifier) {
    // Starts at CLOSE each time Content enters composition; remember keeps the choice across
    // recompositions, and each assignment triggers one.
    var distance by remember { mutableStateOf(WakeupDistance.CLOSE) }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState())
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(dimens().spacing16),
            text = stringResource(id = R.string.pandora_wakeup_distance_description)
        )

        // Each item is selected only when distance equals its own value, so exactly one of the
        // three shows as selected.
        PelneTroCompactRadioItem(
            label = stringResource(id = R.string.pandora_wakeup_distance_close),
            selected = distance == WakeupDistance.CLOSE,
            onSelected = { distance = WakeupDistance.CLOSE }
        )
        PelneTroCompactRadioItem(
            label = stringResource(id = R.string.pandora_wakeup_distance_medium),
            selected = distance == WakeupDistance.MEDIUM,
            onSelected = { distance = WakeupDistance.MEDIUM }
        )
        PelneTroCompactRadioItem(
            label = stringResource(id = R.string.pandora_wakeup_distance_far),
            selected = distance == WakeupDistance.FAR,
            onSelected = { distance = WakeupDistance.FAR }
        )
    }
}

@Composable
private fun SettingTopBar(
    controller: NavController
) {
    PelneTroTopBar(
        title = stringResource(id = R.string.pandora_wakeup_distance_title),
        icon = Icons.ARROW_LEFT.resId,
        onLeftClick = { controller.popBackStack() }
    )
}
