/*
 * Composable body of the Wi-Fi list screen's constraint layout. Each composition marks the layout
 * ready, clears the scope, and rebuilds four references: a title at the top, a button dock at the
 * bottom, a pull-to-refresh list stretched between them, and a refresh indicator at the top edge.
 * The list and the indicator share one pull-refresh state, which is driven by uiState.isRefreshing
 * and onRefresh. After the composition is applied, ConstraintSetSync copies the rebuilt
 * constraints into the shared states or the channel. The measure policy therefore always sees the
 * constraints of the latest composition.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

/**
 * Content of the Wi-Fi list layout: title, pull-to-refresh list, refresh indicator and button dock.
 */
@OptIn(ExperimentalMaterialApi::class)
class ConstraintLayoutContent(
    private val layoutReady: MutableState<Unit?>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val uiState: XmWifiSetupViewModel.WifiConfigureUiState,
    private val onRefresh: () -> Unit,
    private val flagState: MutableState<Boolean>,
    private val onContinue: (Boolean) -> Unit,
    private val enterManuallyState: State<Boolean>,
    private val onEnterManually: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Writes Unit into the shared state on every composition, not only the first.
        layoutReady.value = Unit
        // Only an Unknown source is switched to Content; any other value set elsewhere is left
        // unchanged.
        if (compositionSource.value === CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Constraints are rebuilt on every composition.
        scope.reset()

        with(scope) {
            // The refs are title (heading), cta (the list), sub (the button dock) and pullRefresh
            // (the indicator); the list's constraints depend on title and sub.
            val (title, cta, sub, pullRefresh) = createRefs()

            val titleMod = Modifier
                .padding(
                    top = dimens().spacing28,
                    start = dimens().spacing16,
                    end = dimens().spacing16
                )

            var titleRefChain: (ConstrainScope) -> Unit
            // The title is anchored only to the parent top, so its 28 top padding sets its offset
            // and the horizontal padding of 16 narrows it on both sides.
            titleRefChain = { with(it) { top.linkTo(parent.top) } }
            PelneTroParagraphMediumText(
                titleMod.constrainAs(title, titleRefChain),
                stringResource(R.string.connect_to_wifi)
            )

            var refChain: (ConstrainScope) -> Unit
            // The dock is pinned to the parent bottom only; its height comes from its own content.
            refChain = { with(it) { bottom.linkTo(parent.bottom) } }
            PelneTroDoubleButtonDock(
                Modifier.constrainAs(sub, refChain),
                {
                    // The continue button reads the same flagState that the list items receive, so
                    // both see each change to it.
                    ContinueButtonContent(onContinue = onContinue, xmModelEnabledFlowState = flagState, enterManuallyStateFlow = enterManuallyState)
                },
                {
                    EnterManuallyButtonContent(onEnterManually = onEnterManually)
                }
            )

            // rememberPullRefreshState keeps one state across compositions; refreshing follows
            // uiState on each pass, and onRefresh fires when the user pulls far enough.
            val pullRefreshState = rememberPullRefreshState(
                refreshing = uiState.isRefreshing,
                onRefresh = onRefresh
            )

            val itemSpacing = MainTheme.dimens.spacing20
            // The list fills the gap from 20 below the title to the top of the dock; with
            // fillToConstraints its height equals that gap, so a taller dock or title shrinks the
            // list and it scrolls within the rest.
            val listItemsRefChain: (ConstrainScope) -> Unit = {
                with(it) {
                    top.linkTo(title.bottom, itemSpacing)
                    bottom.linkTo(sub.top)
                    height = Dimension.fillToConstraints
                }
            }

            // pullRefresh is applied to the list, so drag gestures on the list drive the
            // indicator's shared state.
            LazyColumn(
                modifier = Modifier
                    .constrainAs(cta, listItemsRefChain)
                    .pullRefresh(pullRefreshState)
            ) {
                addWifiItems(uiState, flagState)
            }

            // The indicator is pinned to the parent's top, start and end, which centres it
            // horizontally at the top over the title.
            val pullRefreshModifier = Modifier.constrainAs(pullRefresh, ConstrainToParentEdges)

            PullRefreshIndicator(
                refreshing = uiState.isRefreshing,
                state = pullRefreshState,
                modifier = pullRefreshModifier
            )
        }

        // Hands the rebuilt constraints to the layout once composition is applied.
        SideEffect(ConstraintSetSync(scope, firstState, secondState, channel))
    }
}
