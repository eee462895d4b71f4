/*
 * Builds, with Jetpack Compose, a settings screen for Pandora short-term values. The screen wraps
 * a Scaffold in the app theme and takes its top bar from SettingTopBar. Content lays out a section
 * header and three sliders, and each slider keeps its own remembered value. Each slider's change
 * callback writes the new value back into its state, so recomposition redraws both the slider and
 * its percentage label. The NavController passed to the screen goes down to the top bar, which
 * uses it only to pop the back stack.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroHorizontalSpacer96
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroSlider
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * The controller defaults to rememberNavController(), so the screen can be composed without a
 * caller supplying navigation.
 */
@Composable
fun PandoraShortTermSettingScreen(
    controller: NavController = rememberNavController(),
) {
    // MainTheme encloses everything so the design-system composables below pick up the theme's
    // values.
    MainTheme {
        // The Surface fills the whole available area before the Scaffold positions the top bar
        // inside it.
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { SettingTopBar(controller = controller) },
                content = {

                }
            )
        }
    }
}

/**
 * The three slider values are independent and each starts at 0.0f. Because they use remember
 * rather than rememberSaveable, they survive recomposition but not a configuration change. Each
 * label multiplies its value by 100 and calls toInt(), which truncates rather than rounds: 0.456f
 * becomes 45.6 and is shown as 45, while 1.0f is shown as 100. The modifier parameter reaches only
 * the Column.
 */
@Composable
private fun Content(
    modifier: Modifier = Modifier
) {
    /**
     * Value for the first slider
     */
    var sliderValue by remember { mutableStateOf(0.0f) }

    /**
     * Value for the second slider
     */
    var sliderTwoValue by remember { mutableStateOf(0.0f) }

    /**
     * Value for the third slider
     */
    var sliderThreeValue by remember { mutableStateOf(0.0f) }
    // The Column scrolls vertically so all three sliders stay reachable when the height runs
    // short. Every slider gets the same 16 horizontal padding from dimens().
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //region SECTION_TITLE
        PelneTroSectionHeader(
            title = stringResource(id = R.string.pandora___short_term_setting___lbl_title)
        )
        //endregion

        PelneTroVerticalSpacer20()

        //region SLIDER_FIRST
        PelneTroSlider(
            modifier = Modifier
                .padding(
                    horizontal = dimens().spacing16,
                ),
            title = stringResource(
                id = R.string.component_list_item_title_slider_with_keypad
            ),
            // the slider value (0.0 -> 1.0) is shown as a percentage
            value = stringResource(
                id = R.string.component_list_item_unit_name_with_value,
                (sliderValue * 100).toInt()
            ),
            sliderValue = sliderValue,
            onSliderValueChanged = { sliderValue = it },
        )
        //endregion


        PelneTroVerticalSpacer32()

        //region SLIDER_SECOND
        PelneTroSlider(
            modifier = Modifier
                .padding(
                    horizontal = dimens().spacing16,
                ),
            title = stringResource(
                id = R.string.component_list_item_title_slider_with_keypad_2
            ),
            value = stringResource(
                id = R.string.component_list_item_unit_name_with_value,
                (sliderTwoValue * 100).toInt()
            ),
            sliderValue = sliderTwoValue,
            onSliderValueChanged = { sliderTwoValue = it },
        )
        //endregion

        PelneTroVerticalSpacer32()

        //region SLIDER_THIRD
        PelneTroSlider(
            modifier = Modifier
                .padding(
                    horizontal = dimens().spacing16,
                ),
            title = stringResource(
                id = R.string.component_list_item_title_slider_with_keypad_3
            ),
            value = stringResource(
                id = R.string.component_list_item_unit_name_with_value,
                (sliderThreeValue * 100).toInt()
            ),
            sliderValue = sliderThreeValue,
            onSliderValueChanged = { sliderThreeValue = it },
        )
        //endregion

        PelneTroHorizontalSpacer96()
    }
}

/**
 * region: SETTINGS GROUP -> TOP_BAR
 *
 * Top bar with a back arrow that pops the navigation back stack.
 *
 * @param controller used for the back navigation
 */
@Composable
private fun SettingTopBar(
    controller: NavController
) {
    // The title uses the same string resource as the section header in Content, so the bar and the
    // header show the same text.
    val title: String = stringResource(id = R.string.pandora___short_term_setting___lbl_title)
    // resId is an Int resource id, which the top bar receives directly rather than as a painter.
    val icon: Int = Icons.ARROW_LEFT.resId

    // Back navigation runs through onTrailingClick. popBackStack returns false and changes nothing
    // when there is no entry to pop.
    PelneTroTopBar(
        title = title,
        navigationIcon = icon,
        onTrailingClick = { controller.popBackStack() },
    )
}
//endregion
