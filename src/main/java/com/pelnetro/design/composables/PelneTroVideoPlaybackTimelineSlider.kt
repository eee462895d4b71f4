package com.pelnetro.design.composables

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.util.Locale

/** What the timer beside a playback timeline counts. */
enum class TimerDisplayMode {
    /** The time played so far. */
    Elapsed,

    /** The time left to play. */
    Remaining,
}

/**
 * A clip's timeline: the timer, a slider at [positionMs] of [durationMs] that reports where it is
 * dragged to and when the drag ends, and (with [showSoundButton]) the sound on/off button.
 */
@Composable
fun PelneTroVideoPlaybackTimelineSlider(
    modifier: Modifier = Modifier,
    durationMs: Long,
    positionMs: Long,
    onPositionChange: (Long) -> Unit,
    onPositionChangeFinished: () -> Unit,
    onSoundToggleClicked: () -> Unit,
    isPlaying: Boolean,
    timerDisplayMode: TimerDisplayMode,
    showSoundButton: Boolean,
) {
    val timerMs = when (timerDisplayMode) {
        TimerDisplayMode.Elapsed -> positionMs
        TimerDisplayMode.Remaining -> (durationMs - positionMs).coerceAtLeast(0L)
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing8),
            text = formatTimer(timerMs),
        )
        Slider(
            modifier = Modifier.weight(1f),
            value = positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)).toFloat(),
            valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
            enabled = durationMs > 0L,
            onValueChange = { onPositionChange(it.toLong()) },
            onValueChangeFinished = onPositionChangeFinished,
        )
        if (showSoundButton) {
            IconButton(onClick = onSoundToggleClicked) {
                PelneTroIcon(icons = Icons.SPEAKER_ENABLED)
            }
        }
    }
}

private fun formatTimer(ms: Long): String {
    val seconds = ms / 1000
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
