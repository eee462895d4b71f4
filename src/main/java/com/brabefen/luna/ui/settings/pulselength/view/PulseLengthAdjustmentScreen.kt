/*
 * Builds the settings screen where the user adjusts a pulse length with a slider and then saves or
 * resets it. All displayed values come from the view model's state flow, which is collected once
 * and read on each recomposition. User actions flow one way: slider moves, Save and Reset are
 * passed to the view model, and the screen only redraws when a new state is emitted. That state
 * also controls a centered loading spinner and a short toast once a save or reset has finished.
 */
package com.brabefen.luna.ui.settings.pulselength.view

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.constants.PulseLength
import com.brabefen.luna.ui.settings.pulselength.viewmodel.PulseLengthAdjustmentViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroSlider
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The screen keeps no state of its own. The caller supplies the view model and the callback that
 * closes the hosting activity.
 */
@Composable
fun PulseLengthAdjustmentScreen(
    viewModel: PulseLengthAdjustmentViewModel,
    onFinishActivity: () -> Unit
) {
    // This is read through uiState.value, so any new emission recomposes the parts that depend on
    // pulse length, spinner visibility or save result.
    val uiState = viewModel.uiState.collectAsState()


    // The theme wraps the whole tree so that MainTheme.dimens and the design-system composables
    // below use the app's styling.
    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            // Tapping the top bar's back arrow calls onFinishActivity directly, so leaving the
            // screen does not go through the view model.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.settings_pulse_length_adjustment),
                        navIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = onFinishActivity
                    )
                },
                content = {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {

                        // padding(it) applies the Scaffold's content padding, which keeps the
                        // column below the top bar. The horizontal spacing16 is added on top of
                        // any inset.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(it)
                                .padding(vertical = 0.dp, horizontal = MainTheme.dimens.spacing16),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            PelneTroParagraphMediumText(
                                text = stringResource(id = R.string.alarm_pulse_length_adjust_details),
                                modifier = Modifier.padding(
                                    start = MainTheme.dimens.spacing16,
                                    top = MainTheme.dimens.spacing28,
                                    end = MainTheme.dimens.spacing16,
                                    bottom = MainTheme.dimens.spacing20
                                ),
                                textAlign = TextAlign.Center
                            )

                            // The slider is controlled: mSelectedValue is always the state's
                            // pulseLength. Each drag value is forwarded to updatePulseLengthState,
                            // and the thumb only moves once the view model emits the new value.
                            // The range runs between the lengths of the IO_PULSE_MIN and
                            // IO_PULSE_MAX constants.
                            PelneTroSlider(
                                modifier = Modifier
                                    .padding(
                                        vertical = 0.dp,
                                        horizontal = MainTheme.dimens.spacing16
                                    ),
                                mSelectedValue = uiState.value.pulseLength,
                                valueRange = PulseLength.IO_PULSE_MIN.length..PulseLength.IO_PULSE_MAX.length,
                                mSliderStartTitle = stringResource(
                                    id = R.string.focus_score_slider_start_value
                                ),
                                mTitle = stringResource(
                                    id = R.string.alarm_current_pulse_length,
                                    uiState.value.pulseLength.toInt()
                                ),
                                onValueChange = {
                                    viewModel.updatePulseLengthState(it)
                                }
                            )

                            // fillMaxHeight makes this layout take the column's remaining height.
                            // That gives the bottom constraint below room to push the button dock
                            // to the foot of the screen.
                            ConstraintLayout(
                                modifier = Modifier
                                    .fillMaxHeight()
                            ) {
                                val doubleButtonDock = createRef()

                                // Save and Reset only notify the view model. The spinner and the
                                // result toast depend entirely on the state it emits afterwards.
                                PelneTroDoubleButtonDock(
                                    modifier = Modifier.constrainAs(doubleButtonDock) {
                                        bottom.linkTo(parent.bottom)
                                    },
                                    primaryButton = {
                                        PelneTroPrimaryButton(
                                            text = stringResource(id = R.string.common_save),
                                            onClick = {
                                                viewModel.onSave()
                                            }
                                        )
                                    },
                                    secondaryButton = {
                                        PelneTroSecondaryButton(
                                            text = stringResource(id = R.string.common_reset),
                                            onClick = {
                                                viewModel.onReset()
                                            }
                                        )
                                    }
                                )
                            }
                        }
                        // This is declared after the Column in a center-aligned Box, so the
                        // spinner is drawn on top of the form, in the middle of the screen.
                        if (uiState.value.showSpinner) {
                            PelneTroProgressSpinner(text = "")
                        }

                        // Null means there is no result to report, and nothing is shown. True
                        // shows the save-success text.
                        uiState.value.isSavedSuccessfully?.let {
                            if (it) {
                                Toast.makeText(
                                    LocalContext.current,
                                    stringResource(id = R.string.common_save_success),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // False is used for the reset outcome, so it shows the
                                // reset-success text instead.
                                Toast.makeText(
                                    LocalContext.current,
                                    stringResource(id = R.string.pulse_length_reset_success),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            )
        }
    }
}
