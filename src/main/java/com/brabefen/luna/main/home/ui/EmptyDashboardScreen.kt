/*
 * Renders the empty state of the home dashboard. A full-screen cropped illustration sits over a
 * neutral background, with a centered title and subtitle pushed well down from the top and a
 * primary button docked at the bottom. The pull-to-refresh state and the refreshing flag come from
 * the caller, and this composable only draws the indicator from them.
 */
package com.brabefen.luna.main.home.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroHeaderLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * The Scaffold content lambda never reads its padding argument, so the lint warning is suppressed;
 * the only inset applied is the navigation-bar padding on the Scaffold modifier.
 */
@SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmptyDashboardScreen(
    state: PullToRefreshState,
    refreshing: Boolean,
    onPrimaryButtonClick: () -> Unit = {},
) {
    Scaffold(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.navigationBars),

        ) {
        // Empty list laid out beneath the dashboard box
        LazyColumn(modifier = Modifier.fillMaxSize()) {}
        // Declared after the list so it is drawn over it; its neutral_95 fill matches the button
        // dock's container color so the dock blends into the background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    colorResource(
                        R.color.neutral_95,
                    ),
                ),
        ) {
            // Crop scales the illustration to cover the whole box and trims its edges; a null
            // description marks it as decorative for accessibility.
            Image(
                painter = painterResource(id = R.drawable.illustration1),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The fixed 460.dp top padding places the text block at the same offset from the top
            // on every screen height.
            Column(
                modifier = Modifier
                    .align(alignment = Alignment.TopCenter)
                    .padding(
                        top = contentTopPadding,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                PelneTroHeaderLargeText(text = stringResource(id = R.string.empty_dashboard_title))
                PelneTroVerticalSpacer20()
                // The 55.dp value is applied as horizontal padding on both sides, so the centered
                // subtitle wraps within the available width minus 110.dp.
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(horizontal = paragraphTopPadding),
                    text = stringResource(id = R.string.empty_dashboard_sub_title),
                    textAlign = TextAlign.Center,
                )
            }

            // Anchored to the bottom and lifted by spacing24; the button hands taps to
            // onPrimaryButtonClick, which defaults to doing nothing.
            PelneTroButtonDock(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = MainTheme.dimens.spacing24),
                containerColor = colorResource(R.color.neutral_95),
                content = {
                    PelneTroPrimaryButton(
                        text = stringResource(id = R.string.empty_dashboard_join_league),
                        onClick = onPrimaryButtonClick,
                    )
                },

            )

            // Placed last in the box so it draws above the illustration and text; its position
            // follows the caller's state and refreshing flag.
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier
                    .align(alignment = Alignment.TopCenter),
            )
        }
    }
}

private val contentTopPadding = 460.dp
private val paragraphTopPadding = 55.dp
