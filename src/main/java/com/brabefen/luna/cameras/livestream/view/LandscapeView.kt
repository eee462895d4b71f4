/*
 * Lays out the landscape live-stream screen: a 16:9 area filled by the video stream, with a time
 * label, a recording indicator, lock and unlatch buttons and a row of action buttons placed over
 * it by ConstraintLayout. Whether the overlay shows depends on two things: whether the stream
 * state is exactly Connected, and a local toggle that single taps on the video texture flip. Every
 * value is read from screenModel during composition. Every user action leaves through a callback
 * parameter. The only wiring done here is attaching the tap listener to the renderer before
 * handing it on through onSurfaceAvailable.
 */
package com.brabefen.luna.cameras.livestream.view

import android.graphics.Bitmap
import android.view.MotionEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.cameras.livestream.ToggleButtonState
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.main.doorbell.IVZoomTextureView
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.pelnetro.design.composables.PelneTroLabelSmall
import com.pelnetro.design.composables.PelneTroHorizontalSpacer24
import com.pelnetro.design.composables.PelneTroHorizontalSpacer40
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * areControlsEnabled has two jobs: it seeds the tap toggle once, and it enables or disables the
 * buttons. isCallActive additionally disables only the speaker and microphone buttons.
 */
@Composable
fun LandscapeView(
    modifier: Modifier = Modifier,
    streamState: LiveStreamState,
    screenModel: LiveStreamScreenModel,
    lockAndDoorStateAnimationFinder: LockAndDoorStateAnimationFinder?,
    onToggleIncomingSound: () -> Unit,
    onPortraitOrientation: () -> Unit,
    onToggleOutgoingSound: () -> Unit,
    onToggleStreamRecording: () -> Unit,
    onSnapshotAvailable: (bitmap: Bitmap) -> Unit,
    onSurfaceAvailable: (renderer: TextureViewRenderer) -> Unit,
    onLockButtonClicked: () -> Unit,
    onUnlatchButtonClicked: () -> Unit,
    onTakeSnapshot: () -> Unit,
    showSpotlightButton: Boolean,
    isCallActive: Boolean = false,
    onToggleSpotlight: () -> Unit,
    onToggleSiren: () -> Unit,
    onGetHelp: () -> Unit,
    areControlsEnabled: Boolean = false,
) {
    // Any state other than Connected hides the time label, the lock and unlatch buttons and the
    // whole actions panel.
    val isConnected = streamState == LiveStreamState.Connected
    // remember has no key, so a later change to areControlsEnabled does not reset the toggle; only
    // taps on the video change it. For example, if it starts false, the overlay starts hidden and
    // the first tap shows it.
    var isToggled by remember { mutableStateOf(areControlsEnabled) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MainTheme.colors.contentPrimary),
        contentAlignment = Alignment.Center
    ) {
        // The width comes from the height at 16:9, and the Box centres the result, so any space
        // left at the sides shows the contentPrimary background.
        ConstraintLayout(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(ratio = 16F / 9F)
        ) {
            // timerAnchor is the reference point that places the recording indicator and the lock
            // and unlatch column.
            val (recordingTimer, timerAnchor, lockButtonView, unlatchButtonView, actionsPanel ) = createRefs()
            // Used below as the actions panel's bottom margin.
            val lockButtonOffset = MainTheme.dimens.spacing40
            val lockButtonTopMargin = MainTheme.dimens.spacing16

            // Used as the time label's top margin; the next value is its start margin.
            val unlatchButtonOffset = MainTheme.dimens.spacing48
            val unlatchButtonSheetOffset = MainTheme.dimens.spacing12

            // Composed first so the overlay children declared after it draw on top of the video.
            StreamContainer(
                modifier = Modifier.fillMaxSize(),
                streamState,
                screenModel,
                onSnapshotAvailable = onSnapshotAvailable,
                onGetHelp = onGetHelp,
                onSurfaceAvailable = {
                    // a tap on the video shows or hides the controls
                    it.onSingleTapUpListener = object : IVZoomTextureView.OnSingleTapUpListener {
                        // Returning true marks the tap as consumed. Each tap flips isToggled,
                        // which recomposes and fades the lock button and actions panel in or out.
                        override fun onSingleTapUp(event: MotionEvent): Boolean {
                            isToggled = !isToggled
                            return true
                        }
                    }
                    onSurfaceAvailable.invoke(it)
                },
            )

            // The time label shows only while connected; it does not depend on the tap toggle.
            if (isConnected) {
                PelneTroLabelSmall(
                    modifier = Modifier.constrainAs(timerAnchor) {
                        top.linkTo(parent.top, unlatchButtonOffset)
                        start.linkTo(parent.start, unlatchButtonSheetOffset)
                    },
                    label = stringResource(R.string.live_stream_header_time_until_end)
                )
            }

            // The indicator is centred on the label's row, with spacing20 after the label's end.
            // It ignores the tap toggle, so it stays visible while the controls are hidden.
            if (screenModel.isRecording) {
                val recordingIndicatorMargin = MainTheme.dimens.spacing20
                RecordingIndicator(
                    modifier = Modifier.constrainAs(recordingTimer) {
                        top.linkTo(timerAnchor.top)
                        bottom.linkTo(timerAnchor.bottom)
                        this.start.linkTo(timerAnchor.end, recordingIndicatorMargin)
                    },
                    recordingTime = screenModel.recordingDuration,
                )
            }

            // All four checks must pass. If any one fails, the lock button and its spacer in the
            // row are both left out.
            val showLockButton =
                isToggled && screenModel.hasConnectedLock &&
                        isConnected && screenModel.lock != null

            AnimatedVisibility(
                modifier = Modifier.constrainAs(lockButtonView) {
                    start.linkTo(timerAnchor.start)
                    // Vertical centring on actionsPanel keeps the lock button level with the
                    // action row.
                    centerVerticallyTo(actionsPanel)
                },
                visible = showLockButton,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // lock is checked again because AnimatedVisibility still composes its content
                // during the fade-out. If lock has become null by then, nothing is drawn.
                screenModel.lock?.let {
                    LockStateButton(
                        onClick = onLockButtonClicked,
                        verticalPadding = MainTheme.dimens.spacing48,
                        lockStatus = screenModel.lockStatus,
                        backgroundColor = MainTheme.colors.contentInversePrimary,
                        isDynamic = false,
                        lockAndDoorStateAnimationFinder = lockAndDoorStateAnimationFinder,
                    )
                }
            }

            // Elvis and == bind tighter than &&, so this reads as showLockButton &&
            // (unlatchEnabled ?: false) && (state == UNLOCKED). A null capability chain therefore
            // hides the button, and so does a locked state.
            val showUnlatchButton = showLockButton &&
                    screenModel.lock?.capabilities?.hostHardwareLockInfo?.unlatchEnabled ?: false &&
                    screenModel.lockStatus?.lockState == LockStatus.UNLOCKED

            AnimatedVisibility(
                modifier = Modifier.constrainAs(unlatchButtonView) {
                    start.linkTo(timerAnchor.start)
                    // Its bottom is linked to the lock button's top, so the unlatch button stacks
                    // directly above it. The bottom padding below adds the gap between them.
                    bottom.linkTo(lockButtonView.top)
                },
                visible = showUnlatchButton,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                UnlatchButton(
                    modifier = Modifier.padding(bottom = MainTheme.dimens.spacing16),
                    onClick = onUnlatchButtonClicked,
                    isDynamic = false,
                )
            }

            AnimatedVisibility(
                modifier = Modifier.constrainAs(actionsPanel) {
                    // Linked to both parent edges with fillToConstraints, the panel spans the full
                    // layout width for the Row to fill.
                    linkTo(parent.start, parent.end)
                    bottom.linkTo(parent.bottom, lockButtonOffset)
                    width = Dimension.fillToConstraints
                },
                visible = isToggled && isConnected,
                enter = fadeIn(),
                exit = fadeOut()
            ) {

                // SpaceBetween spreads the buttons evenly across that width, so adding or removing
                // a conditional button respaces all of them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // leave room for the lock button
                    if (showLockButton) {
                        // This extra spacer pushes the buttons right while the lock button
                        // occupies the row's left edge.
                        PelneTroHorizontalSpacer24()
                    }

                    PelneTroHorizontalSpacer40()

                    // The speaker and microphone are enabled only when no call is active and
                    // areControlsEnabled holds. Record, snapshot and spotlight depend on
                    // areControlsEnabled alone, since true && x equals x.
                    SpeakerButton(
                        areActionsEnabled = true,
                        isOff = !screenModel.enableIncomingSound,
                        onButtonClicked = onToggleIncomingSound,
                        areControlsEnabled = !isCallActive && areControlsEnabled,
                        isDynamic = false,
                    )

                    MicrophoneButton(
                        areActionsEnabled = true,
                        isOff = !screenModel.enableOutgoingSound,
                        areControlsEnabled = !isCallActive && areControlsEnabled,
                        onButtonClicked = onToggleOutgoingSound,
                        isDynamic = false,
                    )

                    // record button, it is always visible
                    RecordButton(
                        areActionsEnabled = true,
                        onButtonClicked = onToggleStreamRecording,
                        isRecordingEnabled = screenModel.isRecording,
                        areControlsEnabled = true && areControlsEnabled,
                        isDynamic = false,
                    )

                    // snapshot button, it is always visible
                    SnapshotButton(
                        areActionsEnabled = true,
                        onButtonClicked = onTakeSnapshot,
                        areControlsEnabled = areControlsEnabled,
                        isDynamic = false,
                    )

                    // The spotlight button is included only when showSpotlightButton is set.
                    if (showSpotlightButton) {
                        SpotlightButton(
                            areActionsEnabled = true,
                            onButtonClicked = onToggleSpotlight,
                            isSpotlightOn = screenModel.isSpotlightEnabled,
                            areControlsEnabled = areControlsEnabled,
                            isDynamic = false,
                        )
                    }

                    // SIREN button, shown only if camera has siren
                    if (screenModel.isSirenEnabled != ToggleButtonState.UNAVAILABLE) {
                        // UNAVAILABLE leaves the button out. DISABLED shows it but passes false as
                        // the first argument. The second argument is true only for ON, and
                        // sirenProgress is passed through unchanged.
                        SirenButton(
                            areControlsEnabled && screenModel.isSirenEnabled != ToggleButtonState.DISABLED,
                            screenModel.isSirenEnabled == ToggleButtonState.ON,
                            onToggleSiren,
                            true,
                            false,
                            screenModel.sirenProgress
                        )
                    }

                    // With a remembered interaction source and indication set to null, a tap on
                    // the minimize icon shows no ripple and just calls onPortraitOrientation.
                    val source = remember { MutableInteractionSource() }
                    PelneTroIcon(
                        modifier = Modifier
                            .padding(lockButtonTopMargin)
                            .size(MainTheme.dimens.spacing32)
                            .clickable(
                                interactionSource = source,
                                indication = null,
                                onClick = onPortraitOrientation
                            ),
                        icon = Icons.MINIMIZE,
                        tint = Color.White
                    )
                }
            }
        }
    }
}
