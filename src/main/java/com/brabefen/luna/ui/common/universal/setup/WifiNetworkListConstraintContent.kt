/*
 * Composable content for a constraint layout that places a heading text, a lazy list, a two-button
 * dock and a pull-to-refresh indicator. On each invocation it writes the shared Unit state,
 * records Content as the composition source on the first pass, resets the scope and creates four
 * fresh references. Each child is then constrained through remembered constraint blocks. After
 * composition, a SideEffect passes the scope, both layout states and the channel to
 * ConstraintLayoutSideEffect.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

@OptIn(ExperimentalMaterialApi::class)
internal class WifiNetworkListConstraintContent<T>(
    private val state: MutableState<Unit>,
    private val source: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Any>,
    private val firstLayoutState: MutableState<Any>,
    private val secondLayoutState: MutableState<Any>,
    private val listState: MutableState<Boolean>,
    private val selectionState: MutableState<Boolean>,
    private val pullRefreshState: PullRefreshState,
    private val items: List<T?>,
    private val onConfirm: OnConfirm<T>,
    private val onCancel: OnCancel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Written on every composition so that observers of this state learn that the content
        // recomposed. Whether an equal Unit write notifies them depends on the state's policy.
        state.value = Unit
        // Only a pass that finds the source still Unknown sets it to Content. Any other value is
        // left as it is.
        if (source.value === CompositionSource.Unknown) {
            source.value = CompositionSource.Content
        }
        // Clears what the previous pass recorded in the scope, so the references and constraints
        // below are not added a second time.
        scope.reset()
        with(scope) {
            // Destructuring order fixes the roles: the first reference is the text, then the list,
            // the button dock and the refresh indicator.
            val (reference_text, reference_list, reference_button, reference_refresh) = scope.createRefs()
            // Margins are read from the theme on each composition. They are also the keys of the
            // remembered constraint blocks below.
            val marginSmall = MainTheme.dimens.spacing16
            val marginNormal = MainTheme.dimens.spacing28
            val marginLarge = MainTheme.dimens.spacing20

            // The same block instance is reused until either margin value changes.
            val constrainTopAndStart =
                remember(marginNormal, marginSmall) { ConstrainTopAndStart(marginNormal, marginSmall) }
            PelneTroParagraphMediumText(
                modifier = Modifier.constrainAs(
                    ref = reference_text,
                    constrainBlock = constrainTopAndStart
                ),
                text = stringResource(R.string.sd_luna_extra_wifi_select)
            )
            // Built from the text reference, marginLarge and the button reference. It is rebuilt
            // whenever any of these three keys differs from the previous pass.
            val constrainBetweenAboveAndBelow =
                remember(reference_text, marginLarge, reference_button) {
                    ConstrainBetweenAboveAndBelow(
                        reference_text,
                        marginLarge,
                        reference_button
                    )
                }
            // List content is keyed only on the two boolean states. A new items list alone does
            // not rebuild it.
            LazyColumn(
                modifier = Modifier
                    .constrainAs(
                        ref = reference_list,
                        constrainBlock = constrainBetweenAboveAndBelow
                    ),
                content = remember(listState, selectionState) { populateItems(listState, selectionState) }
            )

            // The two button contents are created anew on every composition, unlike the remembered
            // constraint blocks. Confirm receives items and the selection state.
            PelneTroDoubleButtonDock(
                modifier = Modifier.constrainAs(
                    ref = reference_button,
                    constrainBlock = remember { ConstrainBottomToParent }
                ),
                primary = ConfirmButtonContent(items, selectionState, onConfirm),
                secondary = CancelButtonContent(onCancel)
            )
            // refreshing is always false here, so the indicator's appearance depends only on
            // pullRefreshState.
            PullRefreshIndicator(
                refreshing = false,
                state = pullRefreshState,
                modifier = Modifier.constrainAs(
                    ref = reference_refresh,
                    constrainBlock = remember { ConstrainToParentEdges }
                )
            )
        }

        // Runs after every successful composition. The remembered callback is recreated only when
        // scope or channel changes, so new layout states passed while those two stay the same are
        // not picked up.
        SideEffect(
            remember(scope, channel) {
                ConstraintLayoutSideEffect(scope, firstLayoutState, secondLayoutState, channel)
            }
        )
    }
}
