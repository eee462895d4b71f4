/*
 * Shows a full-screen panic page whose central control is a horizontal swipe slider, and reports a
 * completed swipe to the caller. PanicButtonScreen lays out the page and passes isPanicActive down
 * as the slider's swiped flag. PanicAlarmSlider owns the SwipeableState and turns its progress
 * into a 0..1 fraction. SliderTrack, SliderHint and the two colour helpers read that fraction to
 * tint the track and fade the hint while SliderThumb follows the drag offset. The caller is
 * expected to set isPanicActive after onPanicTriggered so the slider stays at its End anchor and
 * locks.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FractionalThreshold
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.rememberSwipeableState
import androidx.compose.material.swipeable
import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.gray200
import com.pelnetro.design.theme.gray50
import com.pelnetro.design.theme.red50
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlin.math.roundToInt
import slider.SliderSwipeDefaults
import slider.SliderThumbDefaults

/**
 * Track tint reaches full red50 once the swipe is 60% of the way along, e.g. 0.3 gives the colour
 * halfway between gray50 and red50.
 */
private const val TRACK_FILL_FRACTION = 0.6f
/**
 * Hint text is fully transparent once the swipe passes 35%, so it fades well before the thumb
 * reaches the end.
 */
private const val HINT_FADE_FRACTION = 0.35f

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun PanicButtonScreen(
    onBack: () -> Unit,
    onPanicTriggered: () -> Unit,
    isPanicActive: Boolean,
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {},
                bottomBar = {
                    PelneTroButtonDock {
                        PelneTroTertiaryButton(
                            buttonText = stringResource(R.string.common_goBack),
                            onClick = onBack,
                        )
                    }
                },
            ) { innerPadding ->
                Column(
                    modifier = Modifier.padding(innerPadding).fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.weight(1f))
                    PelneTroIcon(
                        modifier = Modifier.padding(bottom = MainTheme.dimens.spacing24).size(MainTheme.dimens.spacing64),
                        resource = Icons.PANIC_BUTTON,
                        tint = MainTheme.colors.backgroundNegative,
                    )
                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.common_slideToActivateDescription),
                        color = MainTheme.colors.contentSecondary,
                    )
                    // The weights 1, 0.5 and 1 share the leftover height, so the slider sits below
                    // the centre with half as much space above it as below.
                    Spacer(modifier = Modifier.weight(0.5f))
                    PanicAlarmSlider(
                        onSwiped = onPanicTriggered,
                        swiped = isPanicActive,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
@OptIn(ExperimentalMaterialApi::class)
private fun PanicAlarmSlider(
    onSwiped: () -> Unit,
    swiped: Boolean,
) {
    val haptics = LocalHapticFeedback.current
    // confirmStateChange runs when the state is about to settle on an anchor; it returns true in
    // every case, so no settle is vetoed, and only a settle on End fires the haptic tick and
    // onSwiped.
    val swipeState =
        rememberSwipeableState(
            initialValue = Anchor.Start,
            confirmStateChange = { anchor ->
                if (anchor == Anchor.End) {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    onSwiped()
                }
                true
            },
        )

    // 0 at Start, 1 at End, interpolated while the thumb is being dragged
    val fraction by remember {
        // Settled example: from == to == End gives 1. Dragging back from End with progress
        // fraction 0.25 gives 1 - 0.25 = 0.75, so the value always measures distance from Start,
        // whichever anchor the drag began at.
        derivedStateOf {
            val r = swipeState.progress
            when (r.from) {
                r.to -> if (r.from == Anchor.Start) 0f else 1f
                Anchor.Start -> r.fraction
                else -> 1f - r.fraction
            }
        }
    }

    // Keyed on swiped, so an outside change to the active flag animates the thumb to End or back
    // to Start, keeping the slider in step with the caller's state.
    LaunchedEffect(swiped) {
        swipeState.animateTo(if (swiped) Anchor.End else Anchor.Start)
    }

    // Swiping is disabled while the panic is active, so the thumb cannot be dragged back off End.
    SliderTrack(state = swipeState, fraction = fraction, enabled = !swiped) {
        SliderHint(
            stringResource(R.string.common_slideToActivate),
            fraction,
            Modifier.align(Alignment.Center)
                .padding(horizontal = SliderThumbDefaults.size + MainTheme.dimens.spacing8),
        )
        SliderThumb(
            Modifier.offset {
                IntOffset(swipeState.offset.value.roundToInt(), 0)
            },
        )
    }
}

@Suppress("SameParameterValue")
@Composable
@OptIn(ExperimentalMaterialApi::class)
private fun SliderTrack(
    state: SwipeableState<Anchor>,
    fraction: Float,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Holds the measured track width in pixels; it stays 0 until onSizeChanged first reports, and
    // each change recomputes endAnchor.
    val trackWidth = remember { mutableIntStateOf(0) }
    // End anchor leaves room for the thumb and the track's horizontal padding
    val endAnchor = remember(trackWidth.intValue) {
        // The 10.dp matches the horizontal padding applied below, taken once per side, plus one
        // thumb width. For a track 800 px wide where padding and thumb take 160 px, End sits at
        // 640 px, so the thumb stops flush with the right padding.
        with(density) {
            (trackWidth.intValue - (2 * 10.dp + SliderThumbDefaults.size).toPx())
        }
    }
    // Leaving Start, the thumb must cover 90% of the distance before a release settles on End;
    // leaving End, moving back 10% is enough to go to Start. Fast flings are handled by the
    // velocity threshold instead.
    val thresholdsForState = remember {
        { anchor1: Anchor, _: Anchor ->
            FractionalThreshold(
                if (anchor1 == Anchor.Start) {
                    0.9f
                } else {
                    1f - 0.9f
                },
            )
        }
    }

    val backgroundColor = remember(fraction) { derivedStateOf { thumbColorFor(fraction) } }

    val trackWidthForState = remember {
        { size: IntSize -> trackWidth.intValue = size.width }
    }

    // Modifier order matters: swipeable comes before the padding, so the anchors are measured from
    // the padded left edge, and background comes before padding, so the tint covers the whole
    // rounded track.
    Box(
        modifier = modifier
            .onSizeChanged(trackWidthForState)
            .height(MainTheme.dimens.spacing80)
            .fillMaxWidth(0.8f)
            .swipeable(
                state = state,
                anchors = mapOf(0f to Anchor.Start, endAnchor to Anchor.End),
                thresholds = thresholdsForState,
                orientation = Orientation.Horizontal,
                enabled = enabled,
                velocityThreshold = SliderSwipeDefaults.velocityThreshold,
            )
            .background(backgroundColor.value, RoundedCornerShape(50))
            .padding(
                PaddingValues(
                    horizontal = 10.dp,
                    vertical = MainTheme.dimens.spacing8,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

@Composable
private fun SliderThumb(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(SliderThumbDefaults.size)
            .background(MainTheme.colors.backgroundNegative, CircleShape)
            .padding(MainTheme.dimens.spacing8),
        contentAlignment = Alignment.Center,
    ) {
        // The arrow is half the thumb's diameter and is centred inside the thumb's padding.
        PelneTroIcon(
            modifier = Modifier.size(SliderThumbDefaults.size / 2),
            resource = Icons.ARROW_RIGHT,
            tint = Color.White,
        )
    }
}

@Composable
private fun SliderHint(
    text: String,
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // Despite the helper's name, its result is the hint text colour: gray200 whose alpha fades to
    // zero as the swipe advances.
    val hintAlpha = remember(fraction) { derivedStateOf { trackColorFor(fraction) } }
    PelneTroParagraphLargeText(
        modifier = modifier,
        text = text,
        color = hintAlpha.value,
        textAlign = TextAlign.Center,
    )
}

private fun trackColorFor(swipeFraction: Float): Color {
    // The fraction is scaled and clamped, e.g. a swipe fraction of 0.175 gives 0.5, so the text is
    // half transparent, and anything from 0.35 up is invisible.
    return lerp(
        start = gray200,
        stop = gray200.copy(alpha = 0f),
        fraction = (swipeFraction / HINT_FADE_FRACTION).coerceIn(0f, 1f),
    )
}

private fun thumbColorFor(swipeFraction: Float): Color {
    // Used as the track background. Fractions of 0.6 and above clamp to 1 and stay pure red50,
    // while negative values from overshoot clamp to gray50.
    return lerp(
        start = gray50,
        stop = red50,
        fraction = (swipeFraction / TRACK_FILL_FRACTION).coerceIn(0f, 1f),
    )
}
