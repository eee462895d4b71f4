/*
 * Plays one online video in Compose with a single ExoPlayer that renders into a TextureView nested
 * in a ZoomLayout inside a RelativeLayout, hosted through AndroidView. The view model's uiState
 * supplies the video path and the loading, expired and error flags, and player events flow back
 * through videoStatus and playerError. Two local states, isRetry and statusIcon, are shared by the
 * player listener, togglePlayback and the overlay buttons. Every tap on the video or on the
 * centred icon goes through togglePlayback, which pauses, resumes, or restarts after the end. The
 * player is released from the lifecycle effect's onRelease callback.
 */
package com.brabefen.luna.ui.videostreaming

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.widget.RelativeLayout
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.children
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.SpinnerCircle
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.button.ButtonType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Public tint for the crossed-out camera icon on the expired-video overlay.
 */
val videoIconTint = Color(0xFFD5D5D5)
/**
 * Used only to log each playback state change at debug level.
 */
private val logger: Logger = LoggerFactory.getLogger("VideoOnlineScreen")

@OptIn(UnstableApi::class)
@Composable
fun VideoOnlineScreen(
    onBackClick: () -> Unit = {},
    videoOnlineViewModel: VideoOnlineViewModel
) {
    // Passed on as a State rather than its value, so togglePlayback reads the flags current at
    // click time, not those of the composition that built the click listener.
    val uiState = videoOnlineViewModel.uiState.collectAsStateWithLifecycle()
    // True only after the player reaches STATE_ENDED; cleared on IDLE or READY, by the retry
    // button and by the restart branch of togglePlayback.
    val isRetry = remember { mutableStateOf(false) }
    // Drives the centred overlay button: PLAY or PAUSE shows that button, NULL shows nothing.
    val statusIcon = remember { mutableStateOf(VideoStatusIcon.NULL) }
    // Scope tied to this composition, so the delayed icon-hiding job started by togglePlayback is
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps one player across recompositions. EXTENSION_RENDERER_MODE_ON allows extension
    // renderers, ordered after the core renderers of the same type.
    val exoPlayer = remember {
        // Init ExoPlayer
        val rendererFactory = DefaultRenderersFactory(context)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Passing true with these attributes makes the player request and handle audio focus
        // itself.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // WAKE_MODE_NETWORK holds CPU and Wi-Fi locks while playing, and noisy-audio handling
        // pauses playback when the audio output is unplugged.
        ExoPlayer.Builder(context, rendererFactory)
            .setAudioAttributes(audioAttributes, true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(true)
            .build()
    }

    // Keyed on the remembered player, so the listener is added once per composition entry; it is
    // never removed and goes away with the released player.
    LaunchedEffect(exoPlayer) {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                logger.debug("playbackState is $playbackState")
                when (playbackState) {
                    // The player also drops to IDLE after an error, so this branch clears the
                    // loading flag in that case too.
                    Player.STATE_IDLE,
                    Player.STATE_READY -> {
                        isRetry.value = false
                        videoOnlineViewModel.videoStatus(false)
                    }

                    Player.STATE_BUFFERING -> videoOnlineViewModel.videoStatus(true)
                    // Hiding the icon and raising isRetry makes the retry button appear and makes
                    // the next tap restart from position 0.
                    Player.STATE_ENDED -> {
                        statusIcon.value = VideoStatusIcon.NULL
                        isRetry.value = true
                    }
                }
            }

            // Loading progress is also reported here, but it only counts while buffering, so
            // loading ahead during playback does not raise the loading flag.
            override fun onIsLoadingChanged(isLoading: Boolean) {
                videoOnlineViewModel.videoStatus(isLoading && exoPlayer.playbackState == Player.STATE_BUFFERING)
            }

            override fun onPlayerError(error: PlaybackException) {
                // The error is forwarded unchanged; how the screen reacts depends on the view
                // model's showError flag.
                videoOnlineViewModel.playerError(error)
            }
        })
    }

    // Re-runs whenever the path changes; an empty path means nothing to load yet. setMediaItem
    // replaces any previous item, and playWhenReady starts playback as soon as the player is
    // ready.
    LaunchedEffect(uiState.value.videoPath) {
        if (uiState.value.videoPath.isNotEmpty()) {
            // Create a MediaItem from the video path
            val mediaItem = MediaItem.fromUri(Uri.parse(uiState.value.videoPath))
            // Set the MediaItem and prepare the player
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }

    DisposableEffectWithLifecycle(onPause = {
        // Toggle (pause) the player if it is still playing
        if (exoPlayer.isPlaying) {
            // Guarded by isPlaying because togglePlayback on a paused player would resume it;
            // pausing through it also leaves the PLAY icon visible on return.
            togglePlayback(exoPlayer, coroutineScope, uiState, isRetry, statusIcon)
        }
    }, onRelease = {
        exoPlayer.release()
    })

    MainTheme {
        Scaffold(
            modifier = Modifier.safeDrawingPadding(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.content_video_details),
                    iconResId = Icons.ARROW_LEFT.resId,
                    backgroundColor = MainTheme.colors.background,
                    onBackClick = onBackClick,
                )
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MainTheme.colors.background)
                    .padding(innerPadding)
            ) {
                // The factory builds the view tree once and binds the player to the TextureView.
                // update runs after creation and sizes the views for the current window.
                AndroidView(
                    factory = { androidViewContext ->
                        val layout = RelativeLayout(androidViewContext)
                        layout.clipChildren = false
                        layout.setOnClickListener {
                            togglePlayback(exoPlayer, coroutineScope, uiState, isRetry, statusIcon)
                        }
                        val zoomLayout = ZoomLayout(context)
                        layout.addView(zoomLayout)
                        val textureView = TextureView(context)
                        textureView.setOnClickListener {
                            // The TextureView has its own click listener, so taps on it also reach
                            // the toggle.
                            togglePlayback(exoPlayer, coroutineScope, uiState, isRetry, statusIcon)
                        }
                        zoomLayout.addView(textureView)
                        exoPlayer.setVideoTextureView(textureView)
                        layout
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        view.adjustLayout(context)
                    }
                )

                // Only the first true flag is drawn: loading, then expired, then error. With
                // isLoading and showError both true, only the spinner appears. Each overlay has an
                // opaque background that hides the video.
                when {
                    uiState.value.isLoading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MainTheme.colors.background)
                        ) {
                            SpinnerCircle(modifier = Modifier.align(Alignment.Center))
                        }
                    }

                    uiState.value.videoExpired -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MainTheme.colors.background),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            PelneTroIcon(
                                modifier = Modifier.size(MainTheme.dimens.spacing64),
                                icon = Icons.VIDEO_CAMERA_SLASH,
                                tint = videoIconTint
                            )
                            PelneTroParagraphSmallText(
                                textRes = R.string.content_video_expired,
                                color = MainTheme.colors.contentSecondary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    uiState.value.showError -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MainTheme.colors.backgroundSecondary),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PelneTroParagraphSmallText(textRes = R.string.error_playing_video)
                            // The retry button here goes straight to the view model; unlike the
                            // end-of-video retry, it touches no local state.
                            PelneTroPrimaryButton(
                                modifier = Modifier.padding(top = MainTheme.dimens.spacing16),
                                text = stringResource(R.string.v2_onboarding_genre_error_button),
                                type = ButtonType.MEDIUM,
                                onClick = videoOnlineViewModel::onRetry
                            )
                        }
                    }
                }

                // Drawn after the status overlays in the same Box, so it sits above them.
                if (isRetry.value) {
                    RetryButton(onClick = {
                        isRetry.value = false
                        videoOnlineViewModel.onRetry()
                    })
                }

                // Both buttons set the icon to NULL before toggling, and togglePlayback sets it
                // again. Tapping PAUSE while playing gives NULL, then pause, then PLAY. Tapping
                // PLAY while paused gives NULL, then play, then PAUSE, which hides after two
                // seconds.
                Box(
                    modifier = Modifier.align(Alignment.Center)
                ) {
                    when (statusIcon.value) {
                        VideoStatusIcon.PLAY -> {
                            PelneTroRoundIconButton(
                                modifier = Modifier.width(MainTheme.dimens.spacing64)
                                    .height(MainTheme.dimens.spacing64),
                                icon = Icons.PLAY,
                                enabled = true,
                                onClick = {
                                    statusIcon.value = VideoStatusIcon.NULL
                                    togglePlayback(exoPlayer, coroutineScope, uiState, isRetry, statusIcon)
                                }
                            )
                        }

                        VideoStatusIcon.PAUSE -> {
                            PelneTroRoundIconButton(
                                modifier = Modifier.align(Alignment.Center)
                                    .width(MainTheme.dimens.spacing64)
                                    .height(MainTheme.dimens.spacing64),
                                icon = Icons.PAUSE,
                                enabled = true,
                                onClick = {
                                    statusIcon.value = VideoStatusIcon.NULL
                                    togglePlayback(exoPlayer, coroutineScope, uiState, isRetry, statusIcon)
                                }
                            )
                        }

                        VideoStatusIcon.NULL -> {
                            // Do nothing
                        }
                    }
                }
            }
        }
    }
}

// Helper function to size the player to a 16:9 window area and rotate the video by 90 degrees
private fun RelativeLayout.adjustLayout(windowContext: Context) {
    // The outer layout becomes a portrait area whose height is width × 16 / 9 in integer
    // arithmetic: for a width of 1080 this gives 1920, so 1080 wide by 1920 tall.
    val windowWidth = BrabeFenUtilsKt.getWindowWith(windowContext)
    val videoHeight = windowWidth * 16 / 9
    val params = layoutParams
    params.height = videoHeight
    params.width = windowWidth
    layoutParams = params
    // The ZoomLayout and its TextureView get the swapped size, 1920 wide by 1080 tall in the
    // example, and the rotation by 90 degrees turns this landscape frame upright to match the
    // portrait area.
    children.forEach { child ->
        if (child is ZoomLayout) {
            val zoomParams = child.layoutParams
            zoomParams.width = videoHeight
            zoomParams.height = windowWidth
            child.layoutParams = zoomParams
            child.rotation = 90f
            // Resize the TextureView inside the ZoomLayout
            child.children.forEach { textureView ->
                if (textureView is TextureView) {
                    // The TextureView takes the same swapped size as the ZoomLayout, so it fills
                    // the rotated frame.
                    val textureParams = textureView.layoutParams
                    textureParams.width = videoHeight
                    textureParams.height = windowWidth
                    textureView.layoutParams = textureParams
                }
            }
        }
    }
}

/**
 * This function is a helper that contain the logic for the click on the simple player.
 */
fun togglePlayback(
    player: ExoPlayer,
    scope: CoroutineScope,
    uiState: State<VideoOnlineViewModel.VideoOnlineUiState>,
    isRetry: MutableState<Boolean>,
    icon: MutableState<VideoStatusIcon>
) {
    // Taps are ignored while the spinner or the error overlay is shown.
    if (!uiState.value.isLoading && !uiState.value.showError) {
        when {
            // After the video ended, the restart leaves the icon as it is; STATE_ENDED already set
            // it to NULL.
            isRetry.value -> {
                isRetry.value = false
                player.seekTo(0)
                player.play()
            }

            // The PLAY icon stays until the user taps again.
            player.isPlaying -> {
                player.pause()
                icon.value = VideoStatusIcon.PLAY
            }

            else -> {
                player.play()
                icon.value = VideoStatusIcon.PAUSE
                // The icon is cleared after 2000 ms only if playback is still running. If the user
                // paused in between, the PLAY icon set by the pause stays visible.
                scope.launch {
                    delay(2000L)
                    if (player.isPlaying) {
                        icon.value = VideoStatusIcon.NULL
                    }
                }
            }
        }
    }
}
