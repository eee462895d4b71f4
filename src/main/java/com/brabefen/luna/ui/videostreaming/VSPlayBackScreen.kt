/*
 * Shows a video playback screen: a Scaffold with a back-arrow top bar hosts an Android
 * RelativeLayout that holds a ZoomLayout wrapping a TextureView. The TextureView is handed to the
 * view model as the player's output. The view model's uiState flow decides which overlay, if any,
 * is drawn over the video: spinner, replay button, error panel, pause or play icon, or a
 * no-content panel. Taps on the video and on the icons go to clickVideo, while retry and replay go
 * to onRetryOrReplay. After the view is created, resizeLayout makes the container a tall 16:9
 * frame and turns the zoom layer a quarter turn to fill it.
 */
package com.brabefen.luna.ui.videostreaming

import android.view.TextureView
import android.widget.RelativeLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Scaffold
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.children
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.SpinnerCircle
import com.pelnetro.design.composables.button.ButtonProperty
import com.pelnetro.design.composables.button.ButtonType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.composables.button.getPrimaryColors
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.black50p

@Composable
fun VSPlayBackScreen(viewModel: VSPlayBackViewModel, onBackClick: () -> Unit = {}) {

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each new
    // state recomposes this function and re-runs the when below to pick the overlay.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // stopPlayBack is tied to the onDestroyed hook of the lifecycle-aware effect rather than to
    // recomposition, so the player is released only when that callback fires.
    DisposableEffectWithLifecycle(onDestroyed = viewModel::stopPlayBack)

    MainTheme {
        Scaffold(
            modifier = Modifier.safeDrawingPadding(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.episode),
                    iconResId = Icons.ARROW_LEFT.resId,
                    onBackClick = onBackClick
                )
            }
        ) { innerPadding ->

            Box(modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(innerPadding), contentAlignment = Alignment.TopStart) {

                // The factory runs once, when the AndroidView enters composition, so
                // initVideoPlayer is also called once per creation. The update lambda then applies
                // resizeLayout to the created layout.
                AndroidView(factory = { androidViewContext ->
                    RelativeLayout(androidViewContext).apply {
                        // The zoom layer's unrotated box is wider than this container, because its
                        // width and height are swapped. Turning off clipping lets its rotated
                        // content draw past the container's bounds.
                        clipChildren = false
                        setOnClickListener { viewModel.clickVideo() }
                        val zoomLayout = ZoomLayout(context)
                        addView(zoomLayout)
                        val textureView = TextureView(context)
                        // Once a TextureView has its own click listener, it consumes taps on
                        // itself. Because of that, the container's listener only sees taps outside
                        // the texture, and both listeners route to clickVideo.
                        textureView.setOnClickListener { viewModel.clickVideo() }
                        zoomLayout.addView(textureView)
                        // The TextureView is attached under the zoom layer before being given to
                        // the view model as the video surface.
                        viewModel.initVideoPlayer(textureView)
                    }
                }, modifier = Modifier.fillMaxSize(), update = { layout ->
                    resizeLayout(layout)
                })

                // Only the first true flag wins, in this order: loading, replay, error, pause,
                // play, out-of-video. If none is true, no overlay is drawn and the bare video
                // shows.
                when {
                    // The opaque full-size background hides the video surface while the spinner
                    // shows.
                    uiState.isLoading -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MainTheme.colors.backgroundSecondary)
                    ) {
                        SpinnerCircle(modifier = Modifier.align(Alignment.Center))
                    }
                    // RetryButton dims the whole area with a translucent black layer, so the
                    // paused frame stays faintly visible behind it.
                    uiState.isShowReplay -> RetryButton(viewModel::onRetryOrReplay)
                    // Unlike the replay overlay, this error panel is opaque and centres a message
                    // above a medium primary retry button.
                    uiState.isShowErrorView -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MainTheme.colors.backgroundSecondary),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PelneTroParagraphSmallText(textRes = R.string.errorDataTryAgain)
                            PelneTroPrimaryButton(
                                modifier = Modifier.padding(top = MainTheme.dimens.spacing16),
                                text = stringResource(id = R.string.retry),
                                type = ButtonType.MEDIUM,
                                onClick = viewModel::onRetryOrReplay
                            )
                        }
                    }

                    // The pause and play buttons both call clickVideo, the same action as tapping
                    // the video. Which icon appears depends only on the uiState flags the view
                    // model sets.
                    uiState.isShowPauseIcon -> {
                        Box(modifier = Modifier.align(Alignment.Center)) {
                            PelneTroRoundIconButton(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .width(MainTheme.dimens.spacing64)
                                    .height(MainTheme.dimens.spacing64),
                                icon = Icons.PAUSE,
                                enabled = true,
                                onClick = viewModel::clickVideo
                            )
                        }
                    }

                    uiState.isShowPlayIcon -> {
                        Box(modifier = Modifier.align(Alignment.Center)) {
                            PelneTroRoundIconButton(
                                modifier = Modifier
                                    .width(MainTheme.dimens.spacing64)
                                    .height(MainTheme.dimens.spacing64),
                                icon = Icons.PLAY,
                                enabled = true,
                                onClick = viewModel::clickVideo
                            )
                        }
                    }

                    // This panel uses the main background rather than the secondary one. It shows
                    // an off-white camera-slash icon above a secondary-coloured message.
                    uiState.isShowOutOfVideo -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(MainTheme.colors.background),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PelneTroIcon(
                                modifier = Modifier.size(MainTheme.dimens.spacing64),
                                Icons.VIDEO_CAMERA_SLASH,
                                tint = offWhiteColor
                            )
                            PelneTroParagraphSmallText(
                                textRes = R.string.videoTrailerNoContent,
                                color = MainTheme.colors.contentSecondary
                            )
                        }
                    }

                }
            }
        }
    }
}

// Sizes the player to a 16:9 portrait frame and rotates the zoom layer by 90 degrees to fill it.
private fun resizeLayout(rl: RelativeLayout) {
    // The existing LayoutParams object is edited in place and then reassigned below.
    val playerParams = rl.layoutParams
    // The size is derived from the window width, not from the width the AndroidView was measured
    // at.
    val windowWidth = BrabeFenUtilsKt.getWindowWith(rl.context)

    // Truncation drops fractions: a 1080 px wide window gives 1920, while 1000 px gives 1777.77,
    // stored as 1777.
    val newHeight: Int = (windowWidth * (16.0 / 9.0)).toInt()
    val newWidth = windowWidth
    playerParams.height = newHeight
    playerParams.width = newWidth
    // Reassigning layoutParams requests a new layout. Editing the fields alone would not remeasure
    // the view.
    rl.layoutParams = playerParams

    // Only direct ZoomLayout children are resized and rotated; any other child keeps its size.
    rl.children.forEach { view ->
        if (view is ZoomLayout) {

            val zoomLayoutParams = view.layoutParams
            // The width and height are swapped on purpose. For a 1080 px window the zoom layer is
            // 1920 wide by 1080 tall, and the 90-degree rotation about its centre turns that into
            // a 1080 by 1920 area, matching the container.
            zoomLayoutParams.width = newHeight
            zoomLayoutParams.height = newWidth
            view.layoutParams = zoomLayoutParams
            view.rotation = 90f

            // Only TextureViews directly inside the zoom layer get the same swapped size, so the
            // texture fills the layer before rotation.
            view.children.forEach { textureView ->
                if (textureView is TextureView) {
                    val params = textureView.layoutParams
                    params.width = newHeight
                    params.height = newWidth
                    textureView.layoutParams = params
                }
            }
        }
    }
}

@Composable
fun RetryButton(onClick: () -> Unit = {}) {
    // ButtonProperty for the medium type supplies the minimum height, content padding, icon size
    // and text style. This keeps the replay button the same size as other medium buttons.
    val buttonProperty =
        ButtonProperty(ButtonType.MEDIUM)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(black50p),
        contentAlignment = Alignment.TopStart
    ) {
        // The same 8-spacing rounded shape is used for the background fill and the button shape,
        // so the coloured fill and the border share their corners.
        Button(
            modifier = Modifier
                .align(Alignment.Center)
                .requiredHeightIn(min = buttonProperty.minHeight)
                .background(
                    color = overlayColor,
                    shape = RoundedCornerShape(MainTheme.dimens.spacing8)
                ),
            shape = RoundedCornerShape(MainTheme.dimens.spacing8),
            colors = getPrimaryColors(),
            elevation = null,
            border = BorderStroke(
                width = borderWidth, color = MainTheme.colors.borderDivider
            ),
            enabled = true,
            contentPadding = buttonProperty.contentPadding,
            onClick = onClick,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                PelneTroIcon(
                    modifier = Modifier
                        .padding(end = retryIconPadding)
                        .size(buttonProperty.iconSize),
                    id = Icons.SPIRAL_ARROW
                )
                Text(
                    text = stringResource(id = R.string.replay),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    style = buttonProperty.textStyle
                )
            }
        }
    }
}

/**
 * In ARGB, an alpha of 0xCC is 204 of 255, about 80% opacity over a dark grey.
 */
private val overlayColor = Color(0xCC262626)
/**
 * Fully opaque light grey, used to tint the no-content camera icon.
 */
private val offWhiteColor = Color(0xFFD5D5D5)
private val retryIconPadding = 13.dp
private val borderWidth = 1.dp
