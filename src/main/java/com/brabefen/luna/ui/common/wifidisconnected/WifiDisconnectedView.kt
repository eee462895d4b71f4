/*
 * Lays out a full-screen no-connection page with a title, a crossed-out wifi icon and two fixed
 * message strings, stacked in a scrollable column inside a pull-to-refresh container. Releasing a
 * pull on the Scaffold hands control to onRefresh. The indicator is drawn over the content at the
 * top centre.
 */
@file:OptIn(androidx.compose.material.ExperimentalMaterialApi::class)

package com.brabefen.luna.ui.common.wifidisconnected

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Scaffold
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun WifiDisconnectedView(
    modifier: Modifier = Modifier,
    pageTitle: String,
    onRefresh: () -> Unit = {}
) {
    // Feeds both the pull state and the indicator, so the two agree on whether a refresh is in
    // progress.
    var isRefreshing by remember { mutableStateOf(false) }
    // Remembers the pull gesture state, and onRefresh runs when a pull is released past the
    // library's threshold.
    val pullRefreshState = rememberPullRefreshState(isRefreshing, onRefresh)

    // The pullRefresh modifier sits on the Scaffold, so drags anywhere on the page count as pulls.
    Scaffold(modifier = modifier.pullRefresh(pullRefreshState)) { scaffoldPaddingValues ->
        Box(
            modifier = Modifier
                .padding(scaffoldPaddingValues)
                .fillMaxSize()
                .background(MainTheme.colors.backgroundPrimary),
            contentAlignment = Alignment.TopStart
        ) {
            // The column is made scrollable so that drags produce the nested-scroll events
            // pull-to-refresh reacts to, and so content stays reachable on short screens.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shows the caller's title, while the other texts come from string resources.
                PelneTroLabelLargeText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing8),
                    text = pageTitle
                )
                // The tint copies the ambient content colour at the ambient content alpha.
                PelneTroIcon(
                    modifier = Modifier
                        .padding(top = MainTheme.dimens.spacing80)
                        .size(MainTheme.dimens.spacing64),
                    icon = Icons.WIFI_SLASH,
                    tint = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
                )
                PelneTroLabelLargeText(
                    modifier = Modifier.padding(top = MainTheme.dimens.spacing96),
                    R.string.no_wifi_title
                )
                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .padding(start = MainTheme.dimens.spacing48, top = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing48),
                    R.string.no_wifi_text,
                    color = MainTheme.colors.contentSecondary,
                    textAlign = TextAlign.Center
                )
            }
            // It is declared after the column inside the Box, so it draws on top of the content,
            // pinned to the top centre.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

@Preview
@Composable
fun WifiDisconnectedViewPreview() {
    // Uses a sample title, and onRefresh keeps its empty default.
    WifiDisconnectedView(pageTitle = "Page Tile")
}
