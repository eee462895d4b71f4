/*
 * Composable content that lays out the same heading, list, button dock and pull-refresh indicator
 * inside a constraint layout scope. It reads the scope's helpers hash before resetting the scope
 * and rebuilding the references and constraints, then reads it again afterwards. onHelpersChanged
 * is scheduled as a SideEffect only when the two values differ. The confirm callback here accepts
 * nullable items.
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
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.MainTheme

@OptIn(ExperimentalMaterialApi::class)
internal class WifiNetworkListSecondContent<T>(
    private val state: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val listState: MutableState<Boolean>,
    private val selectionState: MutableState<Boolean>,
    private val pullRefreshState: PullRefreshState,
    private val items: List<T?>,
    private val onConfirm: OnConfirm<T?>,
    private val onCancel: OnCancel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Written on every composition so that observers of this state see that the content
        // recomposed.
        state.value = Unit
        // Captured before reset so that the check at the end compares this pass's helpers with
        // what the scope held beforehand.
        val helpersHashCode = scope.helpersHashCode
        // Clears the previous pass's constraints before the references are created again.
        scope.reset()
        with(scope) {
            val (reference_text, reference_list, reference_button, reference_refresh) = scope.createRefs()
            val marginSmall = MainTheme.dimens.spacing16
            val marginNormal = MainTheme.dimens.spacing28
            val marginLarge = MainTheme.dimens.spacing20

            // Reused until marginNormal or marginSmall changes.
            val constrainTopAndStart = remember(marginNormal, marginSmall) { ConstrainTopAndStart(marginNormal, marginSmall) }
            PelneTroParagraphMediumText(
                modifier = Modifier.constrainAs(
                    ref = reference_text,
                    constrainBlock =  constrainTopAndStart
                ),
                text = stringResource(R.string.sd_luna_extra_wifi_select)
            )
            // Rebuilt when the text reference, marginLarge or the button reference differs from
            // the previous pass.
            val constrainBetweenAboveAndBelow = remember(reference_text, marginLarge, reference_button) { ConstrainBetweenAboveAndBelow(reference_text, marginLarge, reference_button) }
            // Keyed only on the two states, so a new items list alone does not rebuild the list
            // content.
            LazyColumn(
                modifier = Modifier
                    .constrainAs(
                        ref = reference_list,
                        constrainBlock = constrainBetweenAboveAndBelow
                    ),
                content = remember(listState, selectionState) { populateItems(listState, selectionState) }
            )

            // Both button contents are constructed again on every composition.
            PelneTroDoubleButtonDock(
                modifier = Modifier.constrainAs(
                    ref = reference_button,
                    constrainBlock = remember { ConstrainBottomToParent }
                ),
                primary = ConfirmButtonContent(items, selectionState, onConfirm),
                secondary = CancelButtonContent(onCancel)
            )
            // Never shown as refreshing; the indicator follows pullRefreshState alone.
            PullRefreshIndicator(
                refreshing = false,
                state = pullRefreshState,
                modifier = Modifier.constrainAs(
                    ref = reference_refresh,
                    constrainBlock = remember { ConstrainToParentEdges }
                )
            )
        }

        // If this pass produces the same helpers hash as before, nothing is scheduled. A different
        // hash queues the callback to run after composition succeeds.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
