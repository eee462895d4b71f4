/*
 * Shows a labelled slider that edits an integer setting in whole steps. Dragging snaps a local
 * float state to the step grid and refreshes the right-hand label through onCreateRightLabel. The
 * caller hears through onNewIntValueSet only once the gesture finishes, and only if the result
 * differs from value. Pressing or dragging the slider also triggers onDismissBanners.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelnetro.design.composables.PelneTroSlider

import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun DiscreteSettingSlider(
    modifier: Modifier,
    value: Int,
    stepSize: Int = 1,
    range: ClosedRange<Int> = 1..9,
    label: String = "",
    onCreateRightLabel: (Int) -> String,
    onNewIntValueSet: (Int) -> Unit,
    onDismissBanners: () -> Unit,
) {

    // Keeps the step at least 1 and no larger than the range end, so a stepSize of 0 becomes 1.
    val step = stepSize.coerceIn(1, range.endInclusive)

    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    val isDragged by interaction.collectIsDraggedAsState()
    val isInteracting = isPressed || isDragged // True while touching or moving

    // Reruns only when interaction starts or stops, so banners are dismissed once per touch rather
    // than on every move.
    LaunchedEffect(isInteracting) {
        if (isInteracting) {
            onDismissBanners()
        }
    }

    // Rounds to multiples of step counted from range.start. E.g. start 1, step 2 and raw 4.6
    // gives 1.8, rounded to 2, then 4 + 1 = 5.
    fun Float.snapToStep(step: Int): Float =
        (((this - range.start) / step).roundToInt() * step + range.start).toFloat()

    // Counts the stops strictly between the ends: range 1..9 with step 2 gives 8 / 2 - 1 = 3, for
    // 3, 5 and 7.
    val steps = remember(range) {
        max(0, (range.endInclusive - range.start) / step - 1)
    }

    // Shadows the Int range with a float copy for the slider; snapToStep, declared above, still
    // reads the Int range.
    val range = remember(range) { range.start.toFloat()..range.endInclusive.toFloat() }

    // Seeded from value only on first composition, so later changes to value do not reset it.
    var sliderValue by remember { mutableFloatStateOf(value.toFloat()) }
    val valueLabel = remember(sliderValue) { onCreateRightLabel(sliderValue.roundToInt()) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSlider(
            value = sliderValue,
            leftLabel = label,
            rightLabel = valueLabel,
            onValueChange = { raw ->
                sliderValue = raw.snapToStep(step)
            },
            valueRange = range,
            steps = steps,
            onValueChangeFinished = {
                val finalInt = sliderValue.roundToInt()
                if (finalInt != value) {
                    onNewIntValueSet(finalInt)
                }
            },
            interactionSource = interaction,
        )
    }
}
