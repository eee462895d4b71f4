/*
 * Shows an integer setting as a stepped slider with a description, a label built by the caller and
 * a loading spinner while a change is in progress. The slider keeps its own float position, which
 * starts from the view state's value and resets whenever a new view state arrives. Drags snap to
 * step multiples locally, and only the final rounded value goes to the caller, and only if it
 * differs from the current one. A press or drag first asks the caller to dismiss banners. Nothing
 * is drawn while the view state has no value.
 */
package com.brabefen.luna.cameras.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroSlider
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer48
import com.pelnetro.design.theme.MainTheme
import kotlin.math.roundToInt

@Composable
fun EagleSettingSlider(
    modifier: Modifier,
    viewState: CameraSettingsViewModel.ViewState.ChangeIntSettingViewState,
    description: String,
    step: Int = 1,
    range: ClosedRange<Int> = 0..10,
    contentDescription: String? = null,
    onCreateRightLabel: (Int) -> String,
    onNewIntValueSet: (Int) -> Unit,
    onDismissBanners: () -> Unit,
) {
    viewState.value?.let { currentValue ->
        val safeStep = step.coerceIn(1, range.endInclusive)

        val interactionSource = remember { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        val isDragged by interactionSource.collectIsDraggedAsState()
        val isInteracting = isPressed || isDragged
        // Keyed on the combined flag, so banners are dismissed once each time interaction starts,
        // not on every drag movement.
        LaunchedEffect(isInteracting) {
            if (isInteracting) onDismissBanners()
        }
        // The slider's steps count the stops between the two ends, hence the minus one: range
        // 0..10 with step 2 gives 10 / 2 - 1 = 4 stops (2, 4, 6, 8); maxOf keeps it at zero when
        // the span is smaller than the step.
        val steps = remember(range) { maxOf(0, (range.endInclusive - range.start) / safeStep - 1) }
        val sliderRange = remember(range) { range.start.toFloat()..range.endInclusive.toFloat() }
        // Keyed on the view state, so a new state resets the thumb to the value it carries.
        val sliderState = remember(viewState) { mutableFloatStateOf(currentValue.toFloat()) }
        val sliderValue by sliderState

        // Recomputed only when the slider value changes, so the label follows the thumb during a
        // drag.
        val rightLabel = remember(sliderValue) { onCreateRightLabel(sliderValue.roundToInt()) }

        // Rounds the raw slider position to the nearest multiple of the step.
        fun snapToStep(value: Float): Float =
            ((value / safeStep).roundToInt() * safeStep).toFloat()

        // Runs when a drag or tap ends. Releasing the thumb at the value the view state already
        // holds sends nothing.
        fun notifyChangeIfNeeded() {
            val newValue = sliderState.value.roundToInt()
            if (newValue != currentValue) {
                onNewIntValueSet(newValue)
            }
        }

        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = MainTheme.dimens.spacing16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(text = description)

            PelneTroVerticalSpacer48()

            PelneTroSlider(
                value = sliderValue,
                onValueChange = { raw: Float -> sliderState.value = snapToStep(raw) },
                contentDescription = contentDescription,
                valueRange = sliderRange,
                steps = steps,
                onValueChangeFinished = ::notifyChangeIfNeeded,
                interactionSource = interactionSource,
                rightLabel = rightLabel,
            )

            // The spinner is drawn inside the column and stays while the view state reports the
            // change in progress.
            if (viewState.isInProgress) {
                PelneTroProgressSpinnerModal(
                    text = stringResource(R.string.res_loading),
                )
            }
        }
    }
}
