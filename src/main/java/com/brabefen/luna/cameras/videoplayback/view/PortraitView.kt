/*
 * Builds the portrait-orientation screen for playing back a recorded camera clip. The video area
 * at the top picks its content from the event data state: an error panel, a loading spinner, a
 * play-again overlay once the controller reports playback ended, or the supplied video container
 * with a buffering spinner or play/pause button over it. Below it sit the clip's formatted date, a
 * timeline slider and three action buttons, all enabled only while event data is loaded. Deleting
 * goes through a confirmation dialog whose visibility lives in remembered state, read and written
 * by two small helpers, and a modal spinner shows while a deletion is in progress.
 */
package com.brabefen.luna.cameras.videoplayback.view

import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brabefen.luna.cameras.R
import com.brabefen.luna.cameras.components.CameraError
import com.brabefen.luna.cameras.components.CameraLoading
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState
import com.brabefen.luna.cameras.videoplayback.CameraVideoEventDataState
import com.talrabex.videoplayer.LunaVideoController
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.io.FileNotFoundException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Apart from the dialog flag and the interaction source, everything shown comes from the
 * parameters, so the caller owns playback, orientation and deletion and this function only
 * forwards the callbacks.
 */
@Composable
@JvmOverloads
fun PortraitView(
    modifier: Modifier = Modifier,
    onChangeOrientation: (Int) -> Unit,
    controller: LunaVideoController?,
    cameraEventDataState: CameraVideoEventDataState,
    videoContainer: @Composable () -> Unit,
    onDownloadVideo: () -> Unit,
    onTakeSnapshot: () -> Unit,
    onGetHelp: () -> Unit,
    timestamp: Long,
    deleteVideoState: CameraDeleteVideoState,
    onDeleteVideoClip: () -> Unit
) {
    // The modal is drawn in addition to the rest of the screen, not instead of it, so the layout
    // below stays composed while a deletion runs.
    if (deleteVideoState is CameraDeleteVideoState.Progress) {
        PelneTroProgressSpinnerModal(
            progressTitle = stringResource(R.string.video_playback_deleting_clip)
        )
    }

    // Starts false, so the dialog appears only after the Delete button is tapped; remember keeps
    // it across recompositions but not across configuration changes.
    val openDeleteDialog = remember { mutableStateOf(false) }

    if (isDeleteDialogVisible(openDeleteDialog)) {
        // Confirming hides the dialog before calling onDeleteVideoClip, so the callback runs with
        // the dialog already closed; the secondary button only hides it.
        PelneTroAlertDialog(
            title = stringResource(R.string.video_playback_delete_clip_title),
            text = stringResource(R.string.video_playback_delete_clip),
            primaryButtonText = stringResource(R.string.delete_confirm),
            secondaryButtonText = stringResource(R.string.dismiss),
            onPrimaryButtonClick = {
                setDialogVisible(openDeleteDialog, false)
                onDeleteVideoClip()
            },
            onSecondaryButtonClick = { setDialogVisible(openDeleteDialog, false) }
        )
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Width fills the screen and height follows from this ratio, so a 360 dp wide screen gives
        // a video area about 202.5 dp tall.
        val aspectRatio = 16f / 9f
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Every branch below uses this modifier, so error, loading and player panels take the
            // same size and the date, slider and buttons keep their positions when the state
            // changes.
            val videoModifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .background(MainTheme.colors.contentPrimary)
            when (cameraEventDataState) {
                is CameraVideoEventDataState.Error -> {
                    // A FileNotFoundException cause is shown as the recording being gone, with a
                    // delete icon and no help action; any other cause offers onGetHelp instead.
                    if (cameraEventDataState.cause is FileNotFoundException) {
                        CameraError(
                            modifier = videoModifier,
                            message = stringResource(R.string.recording_no_longer_available),
                            isDefaultImage = false,
                            icon = Icons.DELETE
                        )
                    } else {
                        CameraError(
                            modifier = videoModifier,
                            message = stringResource(R.string.recording_failed_to_play),
                            onButtonClick = onGetHelp,
                            isDefaultImage = false
                        )
                    }
                }
                CameraVideoEventDataState.Loading -> {
                    CameraLoading(
                        modifier = videoModifier
                    )
                }
                // Differs from Loading only by its title, telling the user the clip is still being
                // prepared.
                CameraVideoEventDataState.WaitingForUpload -> {
                    CameraLoading(
                        modifier = videoModifier,
                        progressTitle = stringResource(R.string.video_playback_video_preparing)
                    )
                }

                is CameraVideoEventDataState.VideoEventData -> {
                    when {
                        // A null controller compares unequal to true, so without a controller this
                        // falls to the else branch and shows the video container.
                        controller?.isPlaybackEnded == true -> {
                            PlayAgainOverlay(
                                modifier = videoModifier,
                                videoController = controller
                            )
                        }
                        else -> {
                            Box(
                                modifier = videoModifier,
                                contentAlignment = Alignment.TopStart
                            ) {
                                videoContainer()
                            }
                            // While buffering, the spinner takes the place of the play/pause
                            // button, so playback can't be toggled until buffering ends; both are
                            // centred by the enclosing Box.
                            if (cameraEventDataState.buffering) {
                                CameraLoading(
                                    modifier = Modifier,
                                    progressTitle = stringResource(R.string.player_buffering)
                                )
                            } else {
                                PlayPauseButton(
                                    modifier = Modifier
                                        .wrapContentSize()
                                        .align(Alignment.Center),
                                    videoPlayerController = controller
                                )
                            }
                        }
                    }

                    // The expand icon is shown only for loaded event data, including over the
                    // play-again overlay; indication is null, so taps show no ripple.
                    val interactionSource = remember { MutableInteractionSource() }
                    PelneTroIcon(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(MainTheme.dimens.spacing8)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                // The padding on both sides of clickable insets the icon from the
                                // corner and also enlarges its touch area beyond the drawn icon.
                                onChangeOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                            }
                            .padding(MainTheme.dimens.spacing8),
                        icon = Icons.EXPAND,
                        tint = Color.White
                    )
                }
            }
        }
        PelneTroVerticalSpacer12()
        PelneTroLabelMediumText(
            modifier = Modifier.fillMaxWidth(),
            text = formatDate(timestamp),
            textAlign = TextAlign.Center
        )
        PelneTroVerticalSpacer24()
        // A null controller reads as not playing, and the slider accepts input only when event
        // data is loaded.
        TimelineSlider(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
            playing = controller?.isPlaying == true,
            enabled = cameraEventDataState is CameraVideoEventDataState.VideoEventData,
            videoController = controller
        )
        // Leftover height is split 2:1 between this spacer and the one after the buttons, so with
        // 90 dp spare the row gets 60 dp above and 30 dp below.
        Spacer(modifier = Modifier.weight(2f))
        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(44.dp),
            verticalAlignment = Alignment.Top
        ) {
            // All three buttons share this flag, so snapshot, download and delete are disabled in
            // the error, loading and waiting states.
            val isControlButtonsEnable =
                cameraEventDataState is CameraVideoEventDataState.VideoEventData
            PelneTroRoundIconButton(
                iconName = Icons.CAMERA,
                label = stringResource(R.string.take_screenshot),
                onClick = onTakeSnapshot,
                enable = isControlButtonsEnable
            )
            PelneTroRoundIconButton(
                iconName = Icons.ARROW_DOWNLOAD,
                label = stringResource(R.string.download_recording),
                onClick = onDownloadVideo,
                enable = isControlButtonsEnable
            )
            // Only opens the confirmation dialog; the actual deletion happens in the dialog's
            // primary button.
            PelneTroRoundIconButton(
                iconName = Icons.DELETE,
                label = stringResource(R.string.delete_video_clip),
                onClick = { setDialogVisible(openDeleteDialog, true) },
                enable = isControlButtonsEnable
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Reads the timestamp as epoch milliseconds and renders it in the system time zone with the
 * default locale: full weekday name, abbreviated month and a two-digit day, so day 5 shows as 05.
 * The year is omitted, so clips exactly a year apart can read the same.
 */
fun formatDate(timestamp: Long): String {
    return DateTimeFormatter.ofPattern("EEEE, MMM dd", Locale.getDefault())
        .format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))
}

/**
 * Reading the value here inside composition subscribes PortraitView to the flag, so changing it
 * recomposes the screen and shows or hides the dialog.
 */
private fun isDeleteDialogVisible(state: MutableState<Boolean>) = state.value

/**
 * The only writer of the dialog flag, used by the Delete button and both dialog buttons.
 */
private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
