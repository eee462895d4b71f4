/*
 * Builds a settings screen where the user picks one of three brightness levels through radio
 * items. PandoraBrightnessScreen wraps a Scaffold in the theme. The Scaffold holds a top bar whose
 * back arrow pops the navigation stack, and a scrollable content column. Content keeps the choice
 * in remembered state that starts at HIGH. Each radio item compares that state with its own level
 * to show whether it is selected, and writes its level on tap, which redraws the list.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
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

/**
 * When no controller is passed in, a new one is remembered here, so the back arrow pops only that
 * controller's own stack.
 */
@Composable
fun PandoraBrightnessScreen(
    controller: NavController = rememberNavController(),
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Scaffold passes the space taken by the top bar as innerPadding, so the content
            // starts below the bar.
            Scaffold(
                topBar = {
                    SettingTopBar(controller = controller)
                },
            ) { innerPadding ->
                Content(modifier = Modifier.padding(innerPadding))
            }
        }
    }
}

@Composable
private fun Content(modifier: Modifier = Modifier) {
    // The choice survives recomposition but not leaving the composition, so HIGH is shown again
    // whenever the screen is entered anew.
    val brightness = remember { mutableStateOf(ScreenBrightness.HIGH) }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(dimens().spacing16),
            text = stringResource(id = R.string.settings_keypad_pandora_brightness_items),
        )
        // Only one item can be selected, since all three compare the same state. Tapping MEDIUM
        // sets the value to MEDIUM, so HIGH's check turns false on the next recomposition.
        PelneTroCompactRadioItem(
            text = stringResource(id = R.string.settings_keypad_pandora_brightness_high),
            isSelected = brightness.getBrightness() == ScreenBrightness.HIGH,
            onSelected = {
                brightness.setBrightness(ScreenBrightness.HIGH)
            },
        )
        PelneTroCompactRadioItem(
            text = stringResource(id = R.string.settings_keypad_pandora_brightness_medium),
            isSelected = brightness.getBrightness() == ScreenBrightness.MEDIUM,
            onSelected = {
                brightness.setBrightness(ScreenBrightness.MEDIUM)
            },
        )
        PelneTroCompactRadioItem(
            text = stringResource(id = R.string.settings_keypad_pandora_brightness_low),
            isSelected = brightness.getBrightness() == ScreenBrightness.LOW,
            onSelected = {
                brightness.setBrightness(ScreenBrightness.LOW)
            },
        )
    }
}

/**
 * Reading value during composition subscribes the caller, which is why setBrightness causes the
 * items to recompose.
 */
private fun MutableState<ScreenBrightness>.getBrightness() = value

private fun MutableState<ScreenBrightness>.setBrightness(ui: ScreenBrightness) {
    value = ui
}

@Composable
private fun SettingTopBar(controller: NavController) {
    PelneTroTopBar(
        title = stringResource(id = R.string.settings_keypad_pandora_brightness_title),
        startIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = { controller.popBackStack() },
    )
}
