/*
 * Builds the camera event video playback screen in Compose. The entry composable collects the view
 * model's flows, plus the shared delete tracker, into plain state and passes it with callbacks to
 * the stateless content composable. That content loads the event video into one video controller
 * per URL and turns download, snapshot and delete state changes into snackbars or navigation. It
 * then picks a portrait or landscape layout. VideoContainer draws the player with a speaker
 * indicator and a snapshot overlay, while the play-again, play/pause and timeline composables each
 * drive the controller directly. The controller is remembered at screen level, so every child
 * shown here acts on the same player instance.
 */
package com.brabefen.luna.cameras.videoplayback.view

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.cameras.hideSystemBarInLandscape
import com.brabefen.luna.cameras.livestream.view.SnapshotOverlay
import com.brabefen.luna.cameras.videoplayback.CameraDeleteVideoState
import com.brabefen.luna.cameras.videoplayback.CameraSnapshotState
import com.brabefen.luna.cameras.videoplayback.CameraVideoEventDataState
import com.brabefen.luna.cameras.videoplayback.CameraVideoPlaybackViewModel
import com.brabefen.luna.cameras.videoplayback.DeleteVideoEventTracker
import com.brabefen.luna.cameras.videoplayback.VideoDownloadState
import com.brabefen.luna.model.doorbell.Doorbell
import com.talrabex.videoplayer.LunaVideoController
import com.talrabex.videoplayer.LunaVideoPlayer
import com.talrabex.videoplayer.rememberVideoController
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVideoPlaybackTimelineSlider
import com.pelnetro.design.composables.TimerDisplayMode
import com.pelnetro.design.composables.button.PelneTroDestructiveButton
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.theme.gray400 as Gray400
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.PelneTroSnackBarHost

@Composable
fun CameraVideoPlaybackScreen(
    viewModel: CameraVideoPlaybackViewModel,
    onClose: () -> Unit,
    onCameraSettings: () -> Unit
) {
    val context = LocalContext.current
    // The Activity is needed because both the fullscreen and the seek callbacks below work by
    // setting its requestedOrientation.
    val activity = context as Activity
    // Remembered at this level so one controller survives recompositions and rotations and is
    // shared with all the composables below; media is only loaded later, in
    // CameraVideoPlaybackContent.
    val videoController = rememberVideoController()

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                // Hides the phone system bars in landscape mode
                .hideSystemBarInLandscape()
        ) {
            // Reading LocalConfiguration makes this recompose on rotation; the value is passed as
            // shouldHideSystemBars, where true selects the portrait layout with the top bar.
            val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
            // Each collectAsState call subscribes to its flow while this composable is in
            // composition; the delete state comes from the DeleteVideoEventTracker object, not
            // from the view model.
            CameraVideoPlaybackContent(
                shouldHideSystemBars = isPortrait,
                cameraSnapshotState = viewModel.cameraSnapshotState.collectAsState().value,
                cameraVideoEventState = viewModel.videoEventState.collectAsState().value,
                videoDownloadState = viewModel.videoDownloadState.collectAsState().value,
                deleteVideoState = DeleteVideoEventTracker.eventData.collectAsState().value,
                cameraName = viewModel.cameraDeviceName,
                onCameraSettings = onCameraSettings,
                onCameraSnapshotEventProcessed = viewModel::resetCameraSnapshotState,
                onBack = onClose,
                videoPositionMs = viewModel.cameraEventDateMillis,
                onSeekVideo = { activity.requestedOrientation = it },
                onToggleFullscreen = {
                    activity.requestedOrientation = if (isPortrait) {
                        // Requests the opposite of the current orientation: from portrait it asks
                        // for landscape, the configuration change flips isPortrait to false, and
                        // the content switches to LandscapeView.
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                },
                onPlayAgain = { viewModel.onSnapshotAvailable(videoController.takeSnapshot()) },
                onDownloadAgain = viewModel::requestVideoDownloadUrl,
                videoPlayerController = videoController,
                onDelete = viewModel::deleteVideoClip
            )
        }
    }
}

/**
 * Covers the player with a gray layer and a bordered button that restarts playback; it acts on the
 * controller alone and reports nothing back to the caller.
 */
@Composable
fun PlayAgainOverlay(
    modifier: Modifier = Modifier,
    videoController: LunaVideoController
) {
    Box(
        modifier = modifier.background(Gray400),
        contentAlignment = Alignment.Center
    ) {
        PelneTroDestructiveButton(
            text = stringResource(2132086455),
            icon = Icons.SPIRAL_ARROW,
            colors = ButtonDefaults.buttonColors(
                containerColor = Gray400,
                contentColor = MainTheme.colors.contentInversePrimary
            ),
            modifier = Modifier
                .border(1.dp, Color.White, RoundedCornerShape(MainTheme.dimens.spacing8))
                .width(MainTheme.dimens.spacing160)
                .height(MainTheme.dimens.spacing48),
            onClick = (
                    fun() {
                        // Seeking to zero before play makes playback restart from the beginning
                        // rather than resume from wherever the player stopped.
                        videoController.seekTo(0)
                        videoController.play()
                    }
                    )
        )
    }
}

/**
 * Visible while the controls are toggled on or whenever the player is not playing. For example,
 * with isPlaying false and the controls hidden, it is still shown. A null controller also shows
 * the play icon, and clicking it does nothing.
 */
@Composable
fun PlayPauseButton(modifier: Modifier = Modifier, videoPlayerController: LunaVideoController?) {
    AnimatedVisibility(
        modifier = modifier,
        visible = videoPlayerController?.toggleVideoControlsVisibility == true || videoPlayerController?.isPlaying != true,
        enter = fadeIn(),
        exit = fadeOut()
    ) {

        // The icon mirrors the current state, so one click always performs the shown action: pause
        // while playing, play otherwise.
        val icon =
            if (videoPlayerController?.isPlaying == true) Icons.PAUSE else Icons.PLAY
        PelneTroRoundIconButton(
            iconButtonToDisplay = icon,
            enabled = true,
            onClick = {
                if (videoPlayerController?.isPlaying == true) {
                    videoPlayerController.pause()
                } else {
                    videoPlayerController?.play()
                }
            })
    }
}

/**
 * Keeps a local scrub position so the thumb follows the user's drag and the player is only sought
 * once, when the drag ends. When playbackControlsVisible is false, drags and sound clicks are
 * ignored.
 */
@Composable
fun TimelineSlider(
    modifier: Modifier = Modifier,
    playing: Boolean,
    enabled: Boolean,
    videoController: LunaVideoController? = null,
    playbackControlsVisible: Boolean = true
) {
    // True from the first drag event until the drag finishes; while it is set, the player's
    // position no longer drives the thumb.
    var isChangingTimeline by remember { mutableStateOf(false) }
    // Holds the last known position, taken either from the player during playback or from the
    // user's drag.
    var interactionPosition by remember { mutableLongStateOf(0L) }

    // Follow the controller's position while playing and not scrubbing
    val displayPosition = if (!isChangingTimeline && videoController != null && videoController.isPlaying) {
        // Copies the player position into the remembered value so that pausing or starting a drag
        // begins from it. For example, pausing at 12000 ms keeps showing 12000 until playback
        // resumes or the user drags.
        interactionPosition = videoController.currentPositionMs
        interactionPosition
    } else {
        interactionPosition
    }

    PelneTroVideoPlaybackTimelineSlider(
        modifier = modifier,
        durationMs = videoController?.totalDurationMs ?: 0L,
        positionMs = displayPosition,
        onPositionChange = { position ->
            if (playbackControlsVisible) {
                // Marking the drag first stops the playing branch above from overwriting the
                // dragged position on the next recomposition.
                isChangingTimeline = true
                interactionPosition = position
            }
        },
        onPositionChangeFinished = {
            if (playbackControlsVisible) {
                // Seeks once with the final dragged value, then clears the flag so the thumb
                // follows the player again.
                videoController?.seekTo(interactionPosition)
                isChangingTimeline = false
            }
        },
        onSoundToggleClicked = {
            if (playbackControlsVisible) {
                videoController?.toggleMute()
            }
        },
        isPlaying = playing,
        timerDisplayMode = TimerDisplayMode.Elapsed,
        showSoundButton = enabled,
    )
}

/**
 * Stacks the player, a speaker icon that fades with volume changes, and a snapshot overlay. The
 * overlay appears after a successful snapshot and stays until it hands back a bitmap.
 */
@Composable
fun VideoContainer(
    modifier: Modifier = Modifier,
    videoController: LunaVideoController,
    cameraSnapshotState: CameraSnapshotState,
    onCameraSnapshotEventProcessed : () -> Unit
    ) {
    var showControls by remember { mutableStateOf(false) }
    var refreshCameraLiveSnapshot by remember { mutableStateOf(false) }

    // Keyed on the state, so each new Success value turns the overlay on; the overlay's callback
    // turns it off again and tells the caller to reset the snapshot state.
    LaunchedEffect(cameraSnapshotState) {
        if (cameraSnapshotState is CameraSnapshotState.Success){
            refreshCameraLiveSnapshot = true
        }
    }

    // Restarts on every volume change, cancelling a run still in its delay. Muting (volume 0f)
    // shows the icon and leaves it shown. Unmuting while it is shown keeps it for 3000 ms and then
    // hides it. Unmuting while it is hidden changes nothing.
    LaunchedEffect(videoController.volume) {
        if(videoController.volume == 0f){
            showControls = true
        } else if(showControls && videoController.volume != 0f) {
            showControls = true
            delay(3000)
            showControls = false
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        LunaVideoPlayer(
            modifier = Modifier.fillMaxSize(),
            videoController = videoController,
        )

        AnimatedVisibility(
            visible = showControls,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PelneTroIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing48),
                icon = Icons.SPEAKER_ENABLED.takeUnless { videoController.volume == 0f } ?: Icons.SPEAKER_SLASH,
                tint = MainTheme.colors.contentInversePrimary
            )
        }

        if (refreshCameraLiveSnapshot){
            SnapshotOverlay(
                onSnapshotBitmap = {
                    refreshCameraLiveSnapshot = false
                    onCameraSnapshotEventProcessed()
                }
            )
        }
    }
}

/**
 * Takes all screen state as plain values and sends actions out through callbacks; its only own
 * state is the snackbar host, its icon and a coroutine scope. The controller passed in is loaded
 * here and handed to the layouts.
 */
@Composable
fun CameraVideoPlaybackContent(
    shouldHideSystemBars: Boolean = true,
    cameraSnapshotState: CameraSnapshotState,
    cameraVideoEventState: CameraVideoEventDataState,
    videoDownloadState: VideoDownloadState?,
    deleteVideoState: CameraDeleteVideoState,
    cameraName: String,
    onCameraSettings: () -> Unit,
    onCameraSnapshotEventProcessed: () -> Unit,
    onBack: () -> Unit,
    videoPositionMs: Long,
    onSeekVideo: (Int) -> Unit,
    onToggleFullscreen: () -> Unit,
    onPlayAgain: () -> Unit,
    onDownloadAgain: () -> Unit,
    videoPlayerController: LunaVideoController,
    onDelete: () -> Unit
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    var snackBarIcon by remember { mutableStateOf<Icons?>(null) }
    val context = LocalContext.current

    if (cameraVideoEventState is CameraVideoEventDataState.VideoEventData) {
        // Keyed on the URL, so the video loads and autoplays once per distinct URL; other changes
        // to the event data, such as buffering, do not reload it. A null contentToken sends an
        // empty Authorization value.
        LaunchedEffect(cameraVideoEventState.url) {
            videoPlayerController.loadMedia(
                uri = Uri.parse(cameraVideoEventState.url),
                headers = mapOf(
                    "Authorization" to (cameraVideoEventState.contentToken ?: "")
                )
            )
            videoPlayerController.play()
        }
    }

    // Strings are resolved during composition because stringResource cannot be called from the
    // effect coroutines below.
    val downloadingMessage = stringResource(2132087258)
    val downloadingSuccessfulMessage = stringResource(2132087257)
    val downloadingFailedMessage = stringResource(2132087259)
    val snapshotMessage = stringResource(2132085867)
    val snapshotErrorMessage = stringResource(2132083558)
    val downloadingFailedRetryText = stringResource(2132083035)
    val okText = stringResource(2132085431)
    val downloadingFailedCancelText = stringResource(2132084421)
    stringResource(2132084223)
    val deleteNotSuccessfulMessage = stringResource(2132087438)

    // Handle download state
    LaunchedEffect(videoDownloadState) {
        // Launched in the remembered scope rather than the effect's own, so a snackbar already
        // showing is not cancelled when the download state changes again. Only Completed shows a
        // message, with no icon.
        coroutineScope.launch {
            when (videoDownloadState) {
                is VideoDownloadState.Completed -> {
                    snackBarIcon = null
                    snackbarHostState.showSnackbar(
                        message = downloadingSuccessfulMessage
                    )
                }

                else -> Unit
            }
        }
    }

    LaunchedEffect(cameraSnapshotState) {
        // Same pattern for snapshots: only TakingSnapshot shows a message, and the snackbar
        // outlives later state changes.
        coroutineScope.launch {
            when (cameraSnapshotState) {
                CameraSnapshotState.TakingSnapshot -> {
                    snackBarIcon = null
                    snackbarHostState.showSnackbar(
                        message = snapshotMessage
                    )
                }

                else -> Unit
            }
        }
    }

    // Handle deleting operation
    LaunchedEffect(deleteVideoState) {
        // Runs in the effect's own scope, so a newer delete state cancels a snackbar still waiting
        // here. Success leaves the screen through onBack; Failure shows an info snackbar with an
        // action label.
        when (deleteVideoState) {
            is CameraDeleteVideoState.Success -> {
                onBack()
            }

            is CameraDeleteVideoState.Failure -> {
                // The icon is set before showing, because the snackbar host reads snackBarIcon
                // when it draws the message.
                snackBarIcon = Icons.INFO_CIRCLE
                snackbarHostState.showSnackbar(
                    message = deleteNotSuccessfulMessage,
                    actionLabel = downloadingFailedCancelText
                )
            }

            else -> Unit
        }
    }

    // The top bar, with close and settings actions, is only composed in the portrait layout;
    // landscape shows the video without it.
    Scaffold(
        topBar = {
            if (shouldHideSystemBars) {
                PelneTroTopBar(
                    title = cameraName,
                    leadingIcon = Icons.XMARK.resId,
                    onLeadingIconClick = onBack,
                    trailingIcon = Icons.COG.resId,
                    onTrailingIconClick = onCameraSettings
                )
            }
        },
        content = {
            val videoContent: @Composable () -> Unit = {
                VideoContainer(
                    videoController = videoPlayerController,
                    cameraSnapshotState = cameraSnapshotState,
                    onCameraSnapshotEventProcessed = onCameraSnapshotEventProcessed
                )
            }

            // Portrait layout with the top bar, landscape layout otherwise
            if (shouldHideSystemBars) {
                // Applies the scaffold's inner padding so the portrait content sits below the top
                // bar.
                val mod = Modifier.padding(it)
                PortraitView(
                    mod,
                    onSeekVideo,
                    videoPlayerController,
                    cameraVideoEventState,
                    { videoContent() },
                    onToggleFullscreen,
                    onPlayAgain,
                    {
                        // Opens the playback error guide in a web view, passing a fixed camera
                        // type and content type.
                        launchWebView(
                            context,
                            Doorbell.CameraType.EagleIndoor,
                            WebContentType.VideoPlaybackErrorGuide
                        )
                    },
                    videoPositionMs,
                    deleteVideoState,
                    onDeleteVideoClip = onDelete,
                )
            } else {
                val mod = Modifier.padding(it)
                // Only VideoEventData carries a buffering flag; any other event state is treated
                // as not loading.
                val isBuffering = (cameraVideoEventState as? CameraVideoEventDataState.VideoEventData)?.buffering
                    ?: false
                LandscapeView(
                    mod,
                    onSeekVideo,
                    videoPlayerController,
                    { videoContent() },
                    onPlayAgain,
                    onToggleFullscreen,
                    onDeleteVideoClip = onDelete,
                    deleteVideoState = deleteVideoState,
                    isLoading = isBuffering
                )
            }

        },
        snackbarHost = {
            PelneTroSnackBarHost(
                hostState = snackbarHostState,
                icons = snackBarIcon
            )
        }
    )
}
