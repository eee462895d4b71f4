/*
 * Renders a doorbell video call as three layers: the live stream filling the screen, a header with
 * the stream title and a scale toggle, and a bottom panel with call controls and optional lock
 * controls. Every value shown is read from LiveStreamScreenModel and LiveStreamState each time the
 * view recomposes. Every user action goes out through a callback parameter, so the caller owns the
 * state changes. The stream surface reaches the caller through onSurfaceAvailable, while bitmap
 * frames and touches on an empty texture are ignored.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.main.doorbell.IVZoomTextureView
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.brabefen.luna.ui.main.house.lock.getAnimationFinderFor
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.gray100

@Composable
internal fun DoorbellCallView(
    modifier: Modifier = Modifier,
    screenState: LiveStreamState,
    screenModel: LiveStreamScreenModel,
    onToggleOutgoingSound: () -> Unit,
    onToggleIncomingSound: () -> Unit,
    onSurfaceAvailable: (TextureViewRenderer) -> Unit,
    onLockButtonClicked: () -> Unit,
    onUnlatchButtonClicked: () -> Unit,
    onHangupClicked: () -> Unit,
    onExpandToggleClicked: () -> Unit
) {
    // Only the exact Connected state counts, so in every other state the lock and unlatch buttons
    // stay hidden.
    val connected = screenState == LiveStreamState.Connected
    // Translucent white at 16% alpha is the shared "off" background, so an enabled toggle in solid
    // white stands out against it.
    val buttonBg = Color.White.copy(alpha = 0.16f)

    // Keyed on the lock, so a different lock instance builds a new derived state; a null lock
    // yields a null finder.
    val animationFinder = remember(screenModel.lock) {
        derivedStateOf {
            screenModel.lock?.let(::getAnimationFinderFor)
        }
    }

    // Children draw in declaration order, so the stream sits underneath and the header and
    // controls overlay it.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // clipToBounds stops scaled video from drawing outside the box, and gray100 fills the area
        // before any frame arrives.
        StreamContainer(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .background(gray100),
            state = screenState,
            model = screenModel,
            onSurfaceAvailable = onSurfaceAvailable,
            onBitmapFrame = { },
            onEmptyTextureTouched = { }
        )
        // Video call header
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MainTheme.dimens.spacing20, vertical = MainTheme.dimens.spacing12)
                .align(Alignment.TopCenter)
        ) {
            // The dark blurred shadow keeps the white title readable over bright video.
            Text(
                text = screenModel.title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .testTag("stream_title"),
                color = Color.White,
                style = MainTheme.typography.labelLarge.copy(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.5f),
                        blurRadius = 16f
                    )
                )
            )

            // NONE and FILL both show the expand icon and FIT shows compress, so the icon points
            // toward the other mode; a new ScaleType value would need its own branch in this when.
            RoundColorButton(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .testTag("end"),
                spacing = MainTheme.dimens.spacing48,
                backgroundColor = buttonBg,
                iconTint = Color.White,
                icon = when (screenModel.videoScaleType) {
                    IVZoomTextureView.ScaleType.NONE, IVZoomTextureView.ScaleType.FILL -> R.drawable.ic_expand
                    IVZoomTextureView.ScaleType.FIT -> R.drawable.ic_compress
                },
                onClick = onExpandToggleClicked
            )
        }

        // Video call controls
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .defaultMinSize(minHeight = 320.dp)
                .background(buttonBackdropGradient),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts hang-up at the start, the microphone at the end and the speaker
            // between them; the 64 top padding pushes the row down inside the gradient backdrop.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = MainTheme.dimens.spacing24,
                        top = MainTheme.dimens.spacing64,
                        end = MainTheme.dimens.spacing24,
                        bottom = MainTheme.dimens.spacing24
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The hang-up button is always shown, whatever the stream state.
                RoundColorButton(
                    backgroundColor = buttonBg,
                    iconTint = MainTheme.colors.contentNegative,
                    icon = R.drawable.ic_hang_up,
                    contentDescription = stringResource(R.string.action_end),
                    onClick = onHangupClicked
                )
                // Each branch below must assign all three values, or Kotlin rejects the later read
                // as not definitely assigned.
                val speakerIcon: Icons
                val speakerIconContentColor: Color
                val speakerBackgroundColor: Color
                // Incoming sound on gives a solid white button with a primary-colored speaker
                // icon; off gives the translucent background with a white slashed icon.
                if (screenModel.enableIncomingSound) {
                    speakerIcon = Icons.SPEAKER_ENABLED
                    speakerBackgroundColor = Color.White
                    speakerIconContentColor = MainTheme.colors.contentPrimary
                } else {
                    speakerIcon = Icons.SPEAKER_SLASH
                    speakerIconContentColor = Color.White
                    speakerBackgroundColor = buttonBg
                }
                // The lambda wrapper means the button calls the current callback value on each
                // click.
                RoundColorButton(
                    modifier = Modifier.testTag("sound"),
                    backgroundColor = speakerBackgroundColor,
                    iconTint = speakerIconContentColor,
                    icon = speakerIcon,
                    contentDescription = stringResource(R.string.action_speaker),
                    onClick = { onToggleIncomingSound() }
                )
                val muteIcon: Icons
                val muteIconContentColor: Color
                val muteBackgroundColor: Color
                // The microphone uses the same on/off scheme as the speaker, driven by the
                // outgoing-sound flag.
                if (screenModel.enableOutgoingSound) {
                    muteIcon = Icons.MIC
                    muteBackgroundColor = Color.White
                    muteIconContentColor = MainTheme.colors.contentPrimary
                } else {
                    muteIcon = Icons.MIC_SLASH
                    muteIconContentColor = Color.White
                    muteBackgroundColor = buttonBg
                }
                RoundColorButton(
                    modifier = Modifier.testTag("mute"),
                    backgroundColor = muteBackgroundColor,
                    iconTint = muteIconContentColor,
                    icon = muteIcon,
                    contentDescription = stringResource(R.string.action_mute),
                    onClick = { onToggleOutgoingSound() }
                )
            }
            // All three checks must pass, and the unlatch button additionally needs unlatchEnabled
            // == true and an UNLOCKED status; for example, an enabled unlatch with a LOCKED status
            // shows only the lock button. A null anywhere in that chain compares unequal to true,
            // so it hides unlatch.
            if (screenModel.hasConnectedLock && connected && screenModel.lock != null) {
                LockAndLatchButtons(
                    modifier = Modifier.defaultMinSize(minHeight = 92.dp),
                    lockState = screenModel.lockStatus,
                    showUnlatchActionButton = screenModel.lock?.capabilities?.hostHardwareLockInfo?.unlatchEnabled == true && screenModel.lockStatus?.lockState == LockStatus.UNLOCKED,
                    onLockButtonClicked = onLockButtonClicked,
                    onUnlatchButtonClicked = onUnlatchButtonClicked,
                    animationFinder = animationFinder.value,
                    contentColor = Color.White
                )
            }
        }
    }
}
