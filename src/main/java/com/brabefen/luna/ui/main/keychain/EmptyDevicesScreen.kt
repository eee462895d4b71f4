/*
 * Shows an empty-keychain screen with pull-to-refresh while the view model holds no houses.
 * EmptyDevicesScreen observes two LiveData values from KeychainViewModel, copies them into local
 * Compose state through LaunchedEffect and hands plain booleans and callbacks to the stateless
 * Content. Content composes nothing unless isEmpty is true; otherwise it draws a splash image, a
 * menu icon, explanatory text, an add-device button and a refresh indicator. A pull checks the
 * network first, then either starts a database sync or shows a snackbar.
 */
package com.brabefen.luna.ui.main.keychain

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.livedata.observeAsState

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroHeaderLargeText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons

/**
 * Connects KeychainViewModel to Content, so Content itself never touches LiveData or the view
 * model.
 */
@Composable
fun EmptyDevicesScreen(
    viewModel: KeychainViewModel,
    onScreenPrimaryClick: () -> Unit = {},
    onScreenMenuClick: () -> Unit = {}
) {
    val houseData by viewModel.getKeychainLiveData().observeAsState()
    // Starts false, so the first frame composes nothing; the screen appears only after the effect
    // below has run, e.g. houseData null gives isNullOrEmpty true and the screen then shows.
    val shouldBeEmpty = remember { mutableStateOf(false) }
    // Keyed on houseData, so this reruns only when the observed value changes.
    LaunchedEffect(key1 = houseData) {
        // Empty when there is no data yet or the list has no houses
        shouldBeEmpty.value = houseData?.data.isNullOrEmpty()
    }
    val isRefreshing by viewModel.getIsRefreshingSwipeRefreshLayoutLiveData().observeAsState()
    val refreshing = remember {
        mutableStateOf(false)
    }
    LaunchedEffect(key1 = isRefreshing) {
        // A null value, meaning nothing posted yet, counts as not refreshing.
        refreshing.value = isRefreshing ?: false
    }
    // Read during composition because LocalContext is only available in composable scope; the
    // refresh lambda uses it later for syncDatabase.
    val context = LocalContext.current
    Content(
        isRefreshing = refreshing.value,
        isEmpty = shouldBeEmpty.value,
        onPrimaryButtonClick = onScreenPrimaryClick,
        onMenuClick = onScreenMenuClick,
        onRefreshClick = {
            if (viewModel.isNetworkConnected()) {
                // The flag is set before the sync starts, so the indicator shows at once; passing
                // false to showSnackBar hides the offline message.
                viewModel.setRefreshingSwipeRefreshLayout(true)
                viewModel.syncDatabase(context)
                viewModel.showSnackBar(false)
            } else {
                // Offline: the flag is cleared so the indicator stops, and the snackbar is shown
                // instead of syncing.
                viewModel.setRefreshingSwipeRefreshLayout(false)
                viewModel.showSnackBar(true)
            }
        }
    )

}

@Preview
@Composable
fun EmptyDevicesScreenPreview() {
    // Passes isRefreshing and isEmpty as true, so the preview shows the empty layout with the
    // indicator visible; the callbacks keep their no-op defaults.
    Content(true, true)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Content(
    isRefreshing: Boolean,
    isEmpty: Boolean,
    onPrimaryButtonClick: () -> Unit = {},
    onMenuClick: () -> Unit = {},
    onRefreshClick: () -> Unit = {}
) {
    // When false, nothing is composed, so any non-empty content has to be shown by the caller.
    if (isEmpty) {
        // One state object feeds both the pullToRefresh modifier and the Indicator below, so the
        // drag gesture and the indicator position stay in step.
        val pullToRefreshState = rememberPullToRefreshState()
        Scaffold(modifier = Modifier
            .pullToRefresh(
                state = pullToRefreshState,
                isRefreshing = isRefreshing,
                onRefresh = onRefreshClick
            )) { padding ->
            Box(
                modifier = Modifier
                    .padding(padding)
                    .background(color = colorResource(R.color.surface_basic_primary))
            ) {
                // Filling the maximum size makes the surrounding Box take the full padded area.
                LazyColumn(modifier = Modifier.fillMaxSize()) {

                }
                Box {
                    Box {
                        // Crop scales the image to cover the whole box and cuts off whatever
                        // overflows.
                        Image(
                            painter = painterResource(id = R.drawable.home_intro_splash_image),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // With no alignment it sits at the top start, offset by the shared
                        // textTopPadding value.
                        PelneTroIcon(
                            modifier = Modifier
                                .padding(start = 10.dp, top = textTopPadding)
                                .clickable(onClick = onMenuClick),
                            icon = Icons.HAMBURGER
                        )
                        // A fixed 460dp top offset places the text under the upper part of the
                        // image.
                        Column(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 460.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PelneTroHeaderLargeText(text = stringResource(R.string.why_do_i_need_this_header))
                            PelneTroVerticalSpacer20()
                            PelneTroParagraphMediumText(
                                text = stringResource(R.string.why_do_i_need_this_text),
                                modifier = Modifier.padding(horizontal = textTopPadding),
                                textAlign = TextAlign.Center
                            )
                        }
                        // Add devices button
                        PelneTroButtonDock(
                            modifier = Modifier.align(Alignment.BottomCenter),
                            backgroundColor = colorResource(R.color.surface_basic_primary)
                        ) {
                            // Tapping calls onPrimaryButtonClick; it does nothing when the caller
                            // keeps the default.
                            PelneTroPrimaryButton(
                                text = stringResource(R.string.add_device_and_get_connected),
                                onClick = onPrimaryButtonClick
                            )
                        }
                    }
                    // Declared last inside the Box, so it draws on top of the image and the text.
                    PullToRefreshDefaults.Indicator(
                        state = pullToRefreshState,
                        isRefreshing = isRefreshing,
                        modifier = Modifier.align(Alignment.TopCenter),
                    )
                }
            }

        }
    }
}
//**************** Magic Numbers ****************//

val textTopPadding = 55.dp
