/*
 * Builds the design system's loading indicators from Material3 linear bars and a Canvas-drawn
 * spinner. The linear variants pair a determinate or indeterminate bar with ProgressTitle, which
 * sets an optional percent label beside the wrapped text. PelneTroProgressBar animates the
 * incoming fraction and drives both the bar and the percent from it. The spinner variants stack
 * SpinnerCircle above the same title, and the modal wraps that spinner in a card inside BaseDialog
 * with an optional button. SpinnerCircle runs four looping values on one infinite transition and
 * combines them each frame into the start and sweep of a single arc over a track circle.
 */
package com.pelnetro.design.composables

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelnetro.design.composables.dialog.BaseDialog
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fixed sizes for the card, the spinner columns and the arc stroke; the fixed column width makes
 * titles wrap at the same width whatever their length.
 */
private val MinCardHeight = 132.dp
private val SpinnerWidth = 227.dp
private val StrokeWidth = 4.dp
private val SpinnerSize = 48.dp
private val SmallSpinnerSize = 32.dp

// Spinner animation timing and easing
private const val RotatePeriodMs = 1332
/**
 * Half a spin period, 666 ms by integer division; the tail grows during the first half and the
 * offset moves during the second.
 */
private const val RotateRatioMs = RotatePeriodMs / 2
/**
 * Shared ease curve, applied only inside keyframe segments, so just the tail's first half and the
 * offset's second half are eased while the head stays linear.
 */
private val ProgressEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)


@Composable
fun ProgressBar(modifier: Modifier = Modifier, progress: Float) {
    // The lambda form reads progress at draw time; progress is a fraction where 1 fills the track,
    // so 0.25 fills a quarter.
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier
            .fillMaxWidth()
            .height(MainTheme.dimens.spacing8)
            .clip(RoundedCornerShape(CornerSize(2.dp))),
        color = MainTheme.colors.contentAccent,
        trackColor = MainTheme.colors.backgroundSecondary,
    )
}

/**
 * Animated linear progress indicator.
 * Progress is loading, place indefinite bar
 */
@Composable
fun ConnectingProgressBar(modifier: Modifier = Modifier) {
    // Leaving out the progress argument selects the indeterminate Material3 overload, which runs
    // its own looping animation; the styling matches ProgressBar so the two can swap in place.
    LinearProgressIndicator(
        modifier = modifier
            .fillMaxWidth()
            .height(MainTheme.dimens.spacing8)
            .clip(RoundedCornerShape(CornerSize(2.dp))),
        color = MainTheme.colors.contentAccent,
        trackColor = MainTheme.colors.backgroundSecondary,
    )
}

/**
 * Text row shown with a progress indicator.
 * Show percent if set and positive, always set text
 */
@Composable
fun ProgressTitle(
    modifier: Modifier = Modifier,
    percent: Int? = null,
    text: String,
    maxLines: Int? = null,
    color: Color = MainTheme.colors.contentPrimary
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Zero and negative values are treated like null, so a 0% start shows only the text and
        // the percent slot does not take space.
        if (percent != null && percent > 0) {
            PercentageText("$percent%")
        }

        ProgressText(text, color, maxLines)
    }
}

@Composable
private fun PercentageText(text: String) {
    // A 45 dp minimum width with end-aligned text keeps the text column from shifting as the
    // percent grows, e.g. from 5% to 100%.
    PelneTroLabelLargeText(
        modifier = Modifier
            .sizeIn(minWidth = 45.dp)
            .padding(end = 6.dp),
        text = text,
        textAlign = TextAlign.End,
        maxLines = 1
    )
}

@Composable
private fun ProgressText(text: String, color: Color, maxLines: Int? = null) {
    // A null maxLines means no line cap; with a cap, extra text is cut with an ellipsis.
    PelneTroLabelMediumText(
        text = text,
        color = color,
        textAlign = TextAlign.Center,
        maxLines = maxLines ?: Integer.MAX_VALUE,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Displays PelneTro-styled progress indicator
 * which includes a ProgressBar, title, percent
 * If [progress] <= 0 -> [ConnectingProgressBar] in place
 */
@Composable
fun PelneTroProgressBar(
    modifier: Modifier = Modifier,
    progress: Float,
    text: String,
    showPercent: Boolean = true
) {
    // Smooths jumps between successive progress values; the bar fill and the percent both come
    // from this animated value rather than the raw input, so they stay in step.
    val animationProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec,
        label = "progressAnimation"
    )

    // Example: an animated value of 0.456 gives 45.6, which rounds to 46.
    val percent = (animationProgress * 100).roundToInt()

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The branch tests the raw target, not the animated value, so any positive progress
        // switches to the determinate bar at once.
        if (progress > 0) {
            ProgressBar(
                progress = animationProgress,
            )
        } else {
            ConnectingProgressBar()
        }

        // The percent is passed only when showPercent is set; ProgressTitle then drops it again if
        // it is not positive.
        ProgressTitle(
            modifier = Modifier.padding(top = MainTheme.dimens.spacing16),
            percent = if (showPercent) percent else null,
            text = text
        )
    }
}

/**
 * Displays PelneTro-styled progress indicator
 * which includes a Circle spinner, title
 */
@Composable
fun PelneTroProgressSpinner(
    modifier: Modifier = Modifier,
    text: String = "",
    maxLines: Int? = null,
    // The other names callers give the text.
    contentDescription: String? = null, label: String? = null, labelText: String? = null, message: String? = null,
    loadingText: String? = null, description: String? = null,
) {
    // The first non-null alias wins, in the order listed, and the text parameter is used only when
    // all of them are null; e.g. label = "A" with message = "B" shows "A".
    val text = contentDescription ?: label ?: labelText ?: message ?: loadingText ?: description ?: text
    Column(
        modifier = modifier.width(SpinnerWidth),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        SpinnerCircle(
            modifier = Modifier.padding(bottom = MainTheme.dimens.spacing16),
        )

        ProgressTitle(
            text = text,
            maxLines = maxLines
        )
    }
}

/**
 * Displays PelneTro-styled progress spinner indicator as a modal dialog
 * which includes a Circle spinner and title
 */
@Composable
fun PelneTroProgressSpinnerModal(
    text: String = "",
    maxLines: Int? = 4,
    showButton: Boolean = false,
    buttonText: String? = null,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    onButtonClick: () -> Unit = {},
    // The other names callers give the text and the dismiss callback.
    message: String? = null, title: String? = null, labelText: String? = null, progressMessage: String? = null,
    prompt: String? = null, messageText: String? = null, progressTitle: String? = null, spinnerTitle: String? = null,
    loadingText: String? = null, onDismissRequest: (() -> Unit)? = null, onCancel: (() -> Unit)? = null, block: (() -> Unit)? = null,
) {
    // Same precedence scheme: the first non-null alias in this order replaces text.
    val text = message ?: title ?: labelText ?: progressMessage ?: prompt ?: messageText ?: progressTitle ?: spinnerTitle
        ?: loadingText ?: text
    // One callback serves both the dialog's dismiss request and the button click, taken from the
    // first non-null of onDismissRequest, onCancel, block, then onButtonClick.
    val onButtonClick = onDismissRequest ?: onCancel ?: block ?: onButtonClick
    BaseDialog(properties = properties, onDismissRequest = onButtonClick) {
        Card(
            modifier = Modifier
                .defaultMinSize(minHeight = MinCardHeight),
            shape = RoundedCornerShape(MainTheme.dimens.spacing8)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(MainTheme.dimens.spacing24),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly
            ) {
                // Widget with title text
                PelneTroProgressSpinner(
                    text = text,
                    maxLines = maxLines,
                )

                // CTA button
                if (showButton) {
                    // The spacer and button are added only when showButton is true; buttonText may
                    // be null and is passed through unchanged.
                    PelneTroVerticalSpacer24()
                    PelneTroTertiaryButton(text = buttonText, onClick = onButtonClick)
                }
            }
        }

    }
}

@Composable
fun PelneTroProgressSpinnerSmall(
    modifier: Modifier = Modifier,
    text: String,
) {
    // Same layout as PelneTroProgressSpinner, but with the 32 dp spinner, the inverse text color
    // and no line cap on the title.
    Column(
        modifier = modifier.width(SpinnerWidth),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        SpinnerCircle(
            modifier = Modifier.padding(bottom = MainTheme.dimens.spacing16),
            size = SmallSpinnerSize
        )

        ProgressTitle(
            text = text,
            color = MainTheme.colors.contentInversePrimary
        )
    }
}

/**
 * Displays PelneTro-styled circular progress spinner:
 * a track circle with an animated rotating arc
 */
@Composable
fun SpinnerCircle(
    modifier: Modifier = Modifier,
    size: Dp = SpinnerSize
) {
    val trackColor = MainTheme.colors.backgroundSecondary
    val arcColor = MainTheme.colors.contentAccent

    // All four values below share this transition, so they start together and their periods stay
    // aligned.
    val infiniteTransition = rememberInfiniteTransition()

    // Steps through the integers 0 to 5 over five spin periods, about one step per period; the
    // Canvas turns each step into 216 degrees times the step modulo 360, giving 0, 216, 72, 288,
    // 144.
    val rotation = infiniteTransition.animateValue(
        initialValue = 0,
        targetValue = 5,
        typeConverter = Int.VectorConverter,
        animationSpec = infiniteRepeatable(
            animation = tween(RotatePeriodMs * 5, easing = LinearEasing),
        )
    )

    // The head moves linearly from 0 to 286 degrees in each period.
    val firstLineHead = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 286f,
        animationSpec = infiniteRepeatable(
            animation = tween(RotatePeriodMs, easing = LinearEasing),
        )
    )

    // The tail eases from 0 to 290 degrees in the first half period, then holds at 290 for the
    // rest.
    val firstLineTail = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 290f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = RotatePeriodMs
                0f at 0 with ProgressEasing
                290f at RotateRatioMs
            }
        )
    )

    // The offset stays at 0 for the first half, because both of its first keyframes are 0, then
    // eases to 290 by the end of the period.
    val firstLineOffset = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 290f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = RotatePeriodMs
                0f at RotateRatioMs with ProgressEasing
                290f at durationMillis
            }
        )
    )

    // progressSemantics with no value marks this as an indeterminate progress indicator for
    // accessibility, and focusable lets it take focus.
    Canvas(
        modifier
            .progressSemantics()
            .size(size)
            .focusable()
    ) {
        // Base rotation: 216 degrees per rotation step, wrapped to a full turn
        val baseRotation = 360f * 6 / 10 * rotation.value % 360f

        // Actual measured span between head and tail
        val targetAngle = abs(firstLineHead.value - firstLineTail.value)

        // Arc start: base rotation from the top plus offset and tail progress
        val endAngle = baseRotation +
                -90f +
                firstLineOffset.value +
                firstLineTail.value

        // The track ring is drawn first so the arc paints over it.
        drawCircle(trackColor, style = Stroke(width = StrokeWidth.toPx()))

        // Worked frame: at 666 ms into a period with rotation step 1, the head is 143, the tail
        // 290 and the offset 0. That gives a sweep of 147 degrees, starting at 216 − 90 + 0 + 290
        // = 416, one full turn past 56. At the end of the period the sweep shrinks to 286 against
        // 290, which is 4 degrees.
        drawArc(
            color = arcColor,
            startAngle = endAngle,
            sweepAngle = targetAngle,
            useCenter = false,
            style = Stroke(width = StrokeWidth.toPx(), cap = StrokeCap.Round)
        )
    }
}
