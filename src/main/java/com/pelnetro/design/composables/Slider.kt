/*
 * Offers two titled sliders in the accent colour, and both clamp the shown value into their range.
 * The first takes its parts under either of two sets of names, the first non-null winning. The
 * second wraps the material slider's options, with labels over its two ends.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

/**
 * A titled slider: the title and the shown value on one line above it, and an optional caption at its start.
 * Callers give the parts as title/value/sliderValue/onSliderValueChanged or mTitle/mSelectedValue/onValueChange.
 */
@Composable
fun PelneTroSlider(
    modifier: Modifier = Modifier,
    title: String? = null,
    value: String? = null,
    sliderValue: Float? = null,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onSliderValueChanged: ((Float) -> Unit)? = null,
    mTitle: String? = null,
    mSelectedValue: Float? = null,
    mSliderStartTitle: String? = null,
    onValueChange: ((Float) -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The title takes the spare width, pushing the value text to the end; with no title the
        // value sits at the start.
        Row(modifier = Modifier.fillMaxWidth()) {
            (title ?: mTitle)?.let { PelneTroLabelLargeText(modifier = Modifier.weight(1f), text = it) }
            // This text is only what the caller passes; it does not follow the slider, so the
            // caller must update it when the value changes.
            value?.let { PelneTroParagraphMediumText(text = it, color = MainTheme.colors.contentSecondary) }
        }
        // The slider is controlled by the caller: the value is sliderValue, else mSelectedValue,
        // else the range start, clamped (1.5 in 0..1 shows 1). With neither callback set a drag
        // reports nothing and the thumb goes back to the given value.
        Slider(
            value = (sliderValue ?: mSelectedValue ?: valueRange.start).coerceIn(valueRange),
            onValueChange = { (onSliderValueChanged ?: onValueChange)?.invoke(it) },
            valueRange = valueRange,
            colors = SliderDefaults.colors(
                thumbColor = MainTheme.colors.contentAccent,
                activeTrackColor = MainTheme.colors.contentAccent,
            ),
        )
        mSliderStartTitle?.let { PelneTroParagraphSmallText(text = it, color = MainTheme.colors.contentSecondary) }
    }
}

/**
 * A slider over the value it is given, with [leftLabel] and [rightLabel] above its two ends; [steps] stops between
 * the ends, and [onValueChangeFinished] runs when a drag or tap ends.
 */
@Composable
fun PelneTroSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
    leftLabel: String? = null,
    rightLabel: String? = null,
    contentDescription: String? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The left label is always drawn, as an empty string when none is given, so its weight
            // still keeps the right label at the end.
            PelneTroLabelLargeText(modifier = Modifier.weight(1f), text = leftLabel.orEmpty())
            rightLabel?.let { PelneTroParagraphMediumText(text = it, color = MainTheme.colors.contentSecondary) }
        }
        // steps counts the stops between the ends: 3 over 0..1 allows 0, 0.25, 0.5, 0.75 and 1. A
        // remembered interaction source stands in when the caller passes none.
        Slider(
            value = value.coerceIn(valueRange),
            onValueChange = onValueChange,
            modifier = if (contentDescription == null) Modifier else Modifier.semantics { this.contentDescription = contentDescription },
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            interactionSource = interactionSource ?: remember { MutableInteractionSource() },
            colors = SliderDefaults.colors(
                thumbColor = MainTheme.colors.contentAccent,
                activeTrackColor = MainTheme.colors.contentAccent,
            ),
        )
    }
}
