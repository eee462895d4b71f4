/*
 * Builds the first and last pages of the lock determination flow as two navigation destinations
 * that share one private layout. Each destination collects the view model's view state. Only when
 * the matching start or end data exists does it wrap the screen in page tracking, replace missing
 * fields with empty strings, and wrap the three callbacks with click logging. StartEndScreen holds
 * no state of its own; it lays out a top bar with back and close actions, an image above paragraph
 * text, and a docked primary button.
 */
package com.brabefen.luna.ui.setup.lock.determination

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder

import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent

import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.determinator.DeterminatorBeginPageEvent
import com.brabefen.luna.analytics.setup.lock.determinator.DeterminatorCompletePageEvent
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Stateless layout shared by both destinations: every value and handler comes from the caller, so
 * all analytics logging lives in the wrappers below, not here.
 */
@Composable
private fun StartEndScreen(
    imageUrl: String,
    text: String,
    buttonText: String,
    onBackPressed: () -> Unit,
    onQuitPressed: () -> Unit,
    onPrimaryPressed: () -> Unit,
) {
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = {
            PelneTroTopBar(
                titleText = stringResource(id = R.string.lr_generic_your_lock),
                leadingIconId = Icons.ARROW_LEFT.resId,
                onNavClick = onBackPressed,
                trailingIconId = Icons.XMARK.resId,
                onTrailingClick = onQuitPressed,
            )
        },
        bottomBar = {
            PelneTroButtonDock {
                PelneTroPrimaryButton(
                    text = buttonText,
                    onClick = onPrimaryPressed
                )
            }
        },
        content = { paddingValues ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start

            ) {
                // The aspect ratio is width over height, so on a 400 dp wide screen the image box
                // is 256 dp tall; Crop fills that box and trims whatever part of the image falls
                // outside it.
                SubcomposeAsyncImage(
                    model = imageUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.5625f),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                ) {
                    // No custom loading or error slot is supplied; this content slot draws
                    // whatever painter the current load state provides.
                    SubcomposeAsyncImageContent()
                }
                // The text gets start, end and top padding only; its bottom is left to the
                // Scaffold padding, which already keeps the column clear of the button dock.
                val padding = MainTheme.dimens.spacing16
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = padding, end = padding, top = padding),
                    text = text,
                )
            }
        }
    )
}

/**
 * Registers the route "End"; navigation to this page must use that exact string. The same view
 * model instance is also read by startScreen.
 */
internal fun NavGraphBuilder.endScreen(
    viewModel: DeterminationViewModel,
    onBackPressed: () -> Unit,
    onQuitPressed: () -> Unit,
    onPrimaryPressed: () -> Unit,
) {
    defaultTransitionComposable("End") {
        // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
        // the state can lag while the page is in the background.
        val viewState by viewModel.viewState.collectAsStateWithLifecycle()
        // If the determination model or its end data is null, this destination draws nothing, not
        // even the top bar, so there is no back control until data arrives.
        viewState.determinationModel?.endScreenData?.let { data ->
            TrackPage(trackEventOnResume = DeterminatorCompletePageEvent.PageView(data.text), DeterminatorCompletePageEvent::PageDuration) {
                // Missing fields become empty strings for display, but the analytics events still
                // receive the raw nullable text and buttonText.
                val image = data.imageUrl ?: ""
                val text = data.text ?: ""
                val buttonText = data.buttonText ?: ""
                // Each click is logged before the callback runs.
                val onBackClick = remember(onBackPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorCompletePageEvent.BackClick)
                        onBackPressed()
                    }
                }
                val onQuitClick = remember(onQuitPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorCompletePageEvent.QuitClick)
                        onQuitPressed()
                    }
                }
                // Keyed on data as well as the callback because the lambda captures
                // data.buttonText; without that key, a new model would keep logging the old button
                // text.
                val onContinuePressed = remember(data, onPrimaryPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorCompletePageEvent.ContinueClick(data.buttonText))
                        onPrimaryPressed()
                    }
                }
                StartEndScreen(
                    imageUrl = image,
                    text = text,
                    buttonText = buttonText,
                    onBackPressed = onBackClick,
                    onQuitPressed = onQuitClick,
                    onPrimaryPressed = onContinuePressed
                )
            }
        }
    }
}

/**
 * Mirror of endScreen for the "Start" route. It differs only in reading start data and logging
 * begin-page events, so a change to one usually belongs in both.
 */
internal fun NavGraphBuilder.startScreen(
    viewModel: DeterminationViewModel,
    onBackPressed: () -> Unit,
    onQuitPressed: () -> Unit,
    onPrimaryPressed: () -> Unit,
) {
    defaultTransitionComposable("Start") {
        val viewState by viewModel.viewState.collectAsStateWithLifecycle()
        // Null model or null start data leaves this destination blank, just as in endScreen.
        viewState.determinationModel?.startScreenData?.let { data ->
            TrackPage(trackEventOnResume = DeterminatorBeginPageEvent.PageView(data.text), DeterminatorBeginPageEvent::PageDuration) {
                val image = data.imageUrl ?: ""
                val text = data.text ?: ""
                val buttonText = data.buttonText ?: ""
                // Each click is logged before the callback runs.
                val onBackClick = remember(onBackPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorBeginPageEvent.BackClick)
                        onBackPressed()
                    }
                }
                val onQuitClick = remember(onQuitPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorBeginPageEvent.QuitClick)
                        onQuitPressed()
                    }
                }
                // Also keyed on data, so the StartClick event reports the current model's button
                // text rather than a stale one.
                val onStartPressed = remember(data, onPrimaryPressed) {
                    {
                        DeviceSetupAnalytic.log(DeterminatorBeginPageEvent.StartClick(data.buttonText))
                        onPrimaryPressed()
                    }
                }
                StartEndScreen(
                    imageUrl = image,
                    text = text,
                    buttonText = buttonText,
                    onBackPressed = onBackClick,
                    onQuitPressed = onQuitClick,
                    onPrimaryPressed = onStartPressed
                )
            }
        }
    }
}
