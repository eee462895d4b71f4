/*
 * Every round stream control except the lock button goes through the private StreamActionButton.
 * Each public wrapper maps its own state to an icon, a test tag and an on flag. It also joins the
 * actions and controls flags into one enabled value. The wrappers take their parameters in
 * different orders and pass them on by position. RecordingIndicator draws the running time
 * separately.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.R
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/*
 * The live stream's action buttons. Each is usable only while both the stream's actions and the
 * screen's controls are enabled; a switched-on control is drawn inverted. [isDynamic] buttons take
 * the theme's colours, the others are white over the video.
 */

@Composable
private fun StreamActionButton(
    icon: Icons,
    tag: String,
    isOn: Boolean,
    enabled: Boolean,
    isDynamic: Boolean,
    onClick: () -> Unit,
    contentDescription: String? = null,
    progress: Float? = null,
) {
    // When on, the button is filled with this colour and its icon turns accent. When off, the fill
    // is this colour at 16% and the icon is this colour, which gives the inverted look.
    val idleColor = if (isDynamic) MainTheme.colors.contentPrimary else Color.White
    // A disabled button is only dimmed to 40%. It stays clickable, so the guard in onClick drops
    // its presses.
    Box(Modifier.alpha(if (enabled) 1f else 0.4f), contentAlignment = Alignment.Center) {
        RoundColorButton(
            modifier = Modifier.testTag(tag),
            spacing = MainTheme.dimens.spacing48,
            icon = icon,
            backgroundColor = if (isOn) idleColor else idleColor.copy(alpha = 0.16f),
            iconTint = if (isOn) MainTheme.colors.contentAccent else idleColor,
            contentDescription = contentDescription,
            onClick = { if (enabled) onClick() }
        )
        // The ring is drawn only while the control is on and has a progress value. For example, a
        // siren at 0.5 draws half a ring, and a switched-off siren draws none, whatever its
        // progress.
        progress?.takeIf { isOn }?.let {
            // The ring is sized with the same spacing48 dimension that is passed to the button as
            // its spacing.
            CircularProgressIndicator(progress = it, modifier = Modifier.size(MainTheme.dimens.spacing48), color = idleColor)
        }
    }
}

/**
 * isOff true gives the slashed speaker and a not-on button. isOff false draws the speaker
 * inverted.
 */
@Composable
internal fun SpeakerButton(
    areActionsEnabled: Boolean,
    isOff: Boolean,
    onButtonClicked: () -> Unit,
    areControlsEnabled: Boolean,
    isDynamic: Boolean,
) = StreamActionButton(
    if (isOff) Icons.SPEAKER_SLASH else Icons.SPEAKER_ENABLED, "sound", !isOff,
    areActionsEnabled && areControlsEnabled, isDynamic, onButtonClicked, stringResource(R.string.action_speaker)
)

/**
 * The tag is "mute", but the button is on while the microphone is live (isOff false).
 */
@Composable
internal fun MicrophoneButton(
    areActionsEnabled: Boolean,
    isOff: Boolean,
    areControlsEnabled: Boolean,
    onButtonClicked: () -> Unit,
    isDynamic: Boolean,
) = StreamActionButton(
    if (isOff) Icons.MIC_SLASH else Icons.MIC, "mute", !isOff,
    areActionsEnabled && areControlsEnabled, isDynamic, onButtonClicked, stringResource(R.string.action_mute)
)

/**
 * The icon and the on flag both follow isRecordingEnabled.
 */
@Composable
internal fun RecordButton(
    areActionsEnabled: Boolean,
    onButtonClicked: () -> Unit,
    isRecordingEnabled: Boolean,
    areControlsEnabled: Boolean,
    isDynamic: Boolean,
) = StreamActionButton(
    if (isRecordingEnabled) Icons.VIDEO_CAMERA else Icons.VIDEO_CAMERA_SLASH, "record", isRecordingEnabled,
    areActionsEnabled && areControlsEnabled, isDynamic, onButtonClicked
)

/**
 * A snapshot is a one-shot action, so its button is never drawn on.
 */
@Composable
internal fun SnapshotButton(
    areActionsEnabled: Boolean,
    onButtonClicked: () -> Unit,
    areControlsEnabled: Boolean,
    isDynamic: Boolean,
) = StreamActionButton(Icons.CAMERA, "snapshot", false, areActionsEnabled && areControlsEnabled, isDynamic, onButtonClicked)

/**
 * The open eye shows a lit spotlight, and the slashed eye an unlit one.
 */
@Composable
internal fun SpotlightButton(
    areActionsEnabled: Boolean,
    onButtonClicked: () -> Unit,
    isSpotlightOn: Boolean,
    areControlsEnabled: Boolean,
    isDynamic: Boolean,
) = StreamActionButton(
    if (isSpotlightOn) Icons.STATE_EYE else Icons.STATE_EYE_SLASH, "spotlight", isSpotlightOn,
    areActionsEnabled && areControlsEnabled, isDynamic, onButtonClicked
)

/** The siren's button; while it sounds, a ring shows [sirenProgress] (0..1). */
@Composable
internal fun SirenButton(
    areControlsEnabled: Boolean,
    isSirenOn: Boolean,
    onButtonClicked: () -> Unit,
    areActionsEnabled: Boolean,
    isDynamic: Boolean,
    sirenProgress: Float,
) = StreamActionButton(
    Icons.DEVICE_EXTERNAL_SIREN, "siren", isSirenOn, areActionsEnabled && areControlsEnabled, isDynamic,
    onButtonClicked, progress = sirenProgress
)

/** Locks or unlocks the paired lock; labelled with the lock's state. */
@Composable
internal fun LockStateButton(
    onClick: () -> Unit,
    verticalPadding: Dp,
    lockStatus: RemoteLockStatus?,
    backgroundColor: Color,
    isDynamic: Boolean,
    lockAndDoorStateAnimationFinder: LockAndDoorStateAnimationFinder?,
) {
    // This is the same lookup as in LockAndLatchButtons: with no finder the label is null, and a
    // missing status becomes UNKNOWN for both states.
    val label = lockAndDoorStateAnimationFinder?.getStateString(
        lockStatus?.lockState ?: LockStatus.UNKNOWN,
        lockStatus?.doorState ?: DoorState.UNKNOWN,
        LocalContext.current
    )
    // The label goes white over the video unless isDynamic, but the icon tint is always the
    // theme's contentPrimary.
    RoundColorButton(
        modifier = Modifier.padding(vertical = verticalPadding).testTag("lock"),
        label = label,
        icon = Icons.PADLOCK_CLOSED,
        backgroundColor = backgroundColor,
        labelColor = if (isDynamic) MainTheme.colors.contentPrimary else Color.White,
        iconTint = MainTheme.colors.contentPrimary,
        onClick = onClick
    )
}

/**
 * The Box lets the caller's modifier place the button, since StreamActionButton takes no modifier.
 */
@Composable
internal fun UnlatchButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    isDynamic: Boolean,
) = Box(modifier) {
    // enabled is fixed to true, so unlike the other controls it is never dimmed or blocked.
    StreamActionButton(Icons.ARROW_RIGHT, "unlatch", false, true, isDynamic, onClick)
}

/** A red dot and the recording's running time, m:ss. */
@Composable
internal fun RecordingIndicator(
    modifier: Modifier = Modifier,
    recordingTime: Int,
) {
    Row(modifier.testTag("recording"), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .background(Color.Red, CircleShape)
        )
        // Whole minutes, then the remaining seconds padded to two digits. For example, 75 gives
        // "1:15" and 605 gives "10:05". There is no hour field, so 3600 gives "60:00".
        PelneTroLabelSmallText(
            modifier = Modifier.padding(start = 4.dp),
            text = "%d:%02d".format(recordingTime / 60, recordingTime % 60),
            color = Color.White
        )
    }
}
