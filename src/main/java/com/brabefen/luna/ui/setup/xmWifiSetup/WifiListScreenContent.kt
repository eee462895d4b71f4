/*
 * Lays out the wifi selection screen with a title pinned to the top, a two-button dock pinned to
 * the bottom, and a pull-to-refresh list of networks stretched between them. Everything is driven
 * by state passed in by the caller. uiState supplies the refresh flag and the list data,
 * passwordState is shared by the list items and the continue button, and refresh and manual-entry
 * actions are forwarded through the given callbacks.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

class WifiListScreenContent(
    private val paddings: PaddingValues,
    private val uiState: XmWifiSetupViewModel.WifiConfigureUiState,
    private val onRefresh: () -> Unit,
    private val passwordState: MutableState<String>,
    private val onPasswordChanged: (psw: String) -> Unit,
    private val isContinueEnabled: State<Boolean>,
    private val onEnterManually: (XmManuallyInputEntranceType) -> Unit
) {
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun Content() {
        ConstraintLayout(
            modifier = Modifier
                .padding(paddings)
                .fillMaxSize()
        ) {
            // Four references let the list constrain itself between the title and the dock, and
            // let the indicator center on the whole layout.
            val (tittleRef, content, bottomDock, pullRefreshIndicator) = createRefs()
            PelneTroParagraphMediumText(
                modifier =
                Modifier.padding(
                    start = dimens().spacing16,
                    top = dimens().spacing28,
                    end = dimens().spacing16
                )
                    .constrainAs(ref = tittleRef) {
                        top.linkTo(parent.top)
                    },
                text = stringResource(id = R.string.wifi_setup_tittle_text),
            )

            PelneTroDoubleButtonDock(
                modifier =
                Modifier
                    .constrainAs(ref = bottomDock) {
                        bottom.linkTo(parent.bottom)
                    },
                button1 = {
                    ContinueButtonContent(
                        onPasswordChanged = onPasswordChanged,
                        passwordState = passwordState,
                        isContinueEnabled = isContinueEnabled
                    )
                }, button2 = {
                    EnterManuallyButtonContent {
                        onEnterManually.invoke(it)
                    }
                }
            )

            // The pull state takes uiState.isRefreshing on each recomposition, so the spinner
            // shows and hides only as the caller's state changes. Dragging the list calls
            // onRefresh.
            val state = rememberPullRefreshState(uiState.isRefreshing, onRefresh)
            val spacing20 = MainTheme.dimens.spacing20
            LazyColumn(
                modifier = Modifier
                    .constrainAs(ref = content) {
                        // With the height set to fillToConstraints, the list takes exactly the
                        // space from the title's bottom plus spacing20 down to the dock's top. A
                        // long list then scrolls instead of pushing the dock off screen.
                        top.linkTo(tittleRef.bottom, margin = spacing20)
                        bottom.linkTo(bottomDock.top)
                        height = Dimension.fillToConstraints
                    }
                    .pullRefresh(state),
                content = { AddWifiItems(uiState, passwordState) }
            )

            // Drawn after the list so it sits above it, and centered in the whole layout rather
            // than at the top of the list.
            PullRefreshIndicator(
                uiState.isRefreshing, state,
                Modifier.constrainAs(ref = pullRefreshIndicator) { centerTo(parent) })
        }
    }

}
