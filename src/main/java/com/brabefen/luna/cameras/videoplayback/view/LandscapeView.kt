/*
 * Draws the landscape video player as a 16:9 area that fills the screen height, centred on the
 * theme's contentPrimary colour. Inside it are the video, an overflow menu, a loading indicator or
 * play/pause control, and a bottom row with the timeline and a minimize icon. When the controller
 * reports that playback has ended, a replay overlay takes the place of the video and its overlays,
 * and the bottom row keeps only the minimize icon. Each menu action calls the caller's lambda and
 * then closes the menu through the local isVisible state. While a delete is in progress, a modal
 * spinner is also shown.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.brabefen.luna.R
import com.brabefen.luna.cameras.components.CameraLoading
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState
import com.talrabex.videoplayer.LunaVideoController
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The controller may be null. Every read of it here uses a safe call, so a null controller counts
 * as not ended and not playing. PlayPauseButton and TimelineSlider receive it unchanged.
 */
@Composable
internal fun LandscapeView(
    modifier: Modifier = Modifier,
    onChangeOrientation: (Int) -> Unit,
    controller: LunaVideoController?,
    videoContainer: @Composable () -> Unit,
    onTakeSnapshot: () -> Unit,
    onDownloadVideo: () -> Unit,
    onDeleteVideoClip: () -> Unit,
    deleteVideoState: CameraDeleteVideoState,
    isLoading: Boolean
) {
    // The spinner is emitted as a sibling before the player Box. It is shown only while the state
    // is Progress; every other delete state adds nothing.
    if (deleteVideoState is CameraDeleteVideoState.Progress)
        PelneTroProgressSpinnerModal(text = stringResource(R.string.deleting_recording))
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MainTheme.colors.contentPrimary),
        contentAlignment = Alignment.Center
    ) {
        // The width is derived from the full height. For example, a height of 360dp gives 360 × 16
        // / 9 = 640dp of width. The centred parent leaves any remaining width as bands on both
        // sides.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(16 / 9f)
        ) {
            // This state is held above the ended/not-ended branch, so its value persists when the
            // controller switches between the replay overlay and the video.
            var isVisible by remember { mutableStateOf(false) }
            // Comparing with true means a null controller or a false flag both take the video
            // branch.
            if (controller?.isPlaybackEnded == true) {
                PlayAgainOverlay(Modifier.fillMaxSize(), controller)
            } else {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    videoContainer()
                }

                val interactionSource = remember { MutableInteractionSource() }
                // The indication is null, so a tap shows no ripple. Because padding comes after
                // clickable, the 12/40 padding is part of the tap target.
                PelneTroIcon(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                        ) { isVisible = true }
                        .padding(
                            horizontal = MainTheme.dimens.spacing12,
                            vertical = MainTheme.dimens.spacing40
                        ),
                    icon = Icons.THREE_DOTS_SLASH,
                    tintColor = MainTheme.colors.contentInversePrimary
                )

                AnimatedVisibility(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(MainTheme.dimens.spacing8),
                    visible = isVisible,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // onDismissRequest clears isVisible, which is the only route other than the
                    // three menu rows for closing the menu.
                    Popup(
                        onDismissRequest = { isVisible = false },
                        properties = PopupProperties()
                    ) {
                        Column(
                            modifier = Modifier.width(150.dp).background(Color.White),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // This modifier is appended after each clickable. As a result, every
                            // row spans the 150dp column and its 16dp padding is inside the tap
                            // area.
                            val modifierDefault = Modifier.fillMaxWidth().padding(MainTheme.dimens.spacing16)
                            PelneTroLabelMediumText(
                                modifier = Modifier.clickable {
                                    // The caller's action runs first, and then the menu closes.
                                    // All three rows follow this order.
                                    onTakeSnapshot()
                                    isVisible = false
                                }
                                    .then(modifierDefault),
                                text = stringResource(R.string.take_snapshot)
                            )
                            PelneTroLabelMediumText(
                                modifier = Modifier.clickable {
                                    onDownloadVideo()
                                    isVisible = false
                                }
                                    .then(modifierDefault),
                                text = stringResource(R.string.download_to_device)
                            )
                            PelneTroLabelMediumText(
                                modifier = Modifier.clickable {
                                    onDeleteVideoClip()
                                    isVisible = false
                                }
                                    .then(modifierDefault),
                                text = stringResource(R.string.delete_video_clip)
                            )
                        }
                    }
                }
                // While loading, the connecting indicator replaces the play/pause button rather
                // than drawing over it.
                if (isLoading) {
                    CameraLoading(
                        Modifier,
                        progressTitle = stringResource(R.string.connecting_to_camera)
                    )
                } else {
                    PlayPauseButton(
                        modifier = Modifier.wrapContentSize().align(Alignment.Center),
                        videoPlayerController = controller
                    )
                }
            }

            // The row comes after the branch, so it is drawn over either the replay overlay or the
            // video. It is pinned to the bottom with 40dp above the edge.
            Row(
                modifier = Modifier
                    .padding(bottom = MainTheme.dimens.spacing40)
                    .padding(horizontal = MainTheme.dimens.spacing16)
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null controller still shows the slider. When the slider is absent,
                // Arrangement.End keeps the minimize icon on the right. When it is present,
                // weight(1f) gives it all the width the icon does not use.
                if (controller?.isPlaybackEnded != true) {
                    // The slider is always enabled. playing is true only when a controller exists
                    // and reports that it is playing.
                    TimelineSlider(
                        modifier = Modifier
                            .padding(start = 36.dp)
                            .weight(1f),
                        playing = controller?.isPlaying == true,
                        enabled = true,
                        videoController = controller
                    )
                }

                val interactionSource = remember { MutableInteractionSource() }
                // This icon uses the same tap handling without a ripple as the menu icon and
                // passes the constant 1 to onChangeOrientation.
                PelneTroIcon(
                    modifier = Modifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                        ) { onChangeOrientation(1) }
                        .padding(MainTheme.dimens.spacing8),
                    icon = Icons.MINIMIZE,
                    tintColor = Color.White
                )
            }
        }
    }
}
