/*
 * Lays out a checkout amount and its type label in a ConstraintLayout scope, reading both from a
 * Normal checkout state. The class form marks a pass, resets the scope, creates two references and
 * emits the centered amount with the label anchored beside it. After composition it either seeds
 * the two constraint-set states or sends a fresh snapshot on the channel. The extension function
 * builds the same two texts with inline lambdas, putting the label below the amount. It runs the
 * caller's side effect only when the scope's helpers hash changes during the pass.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutUiState
import com.pelnetro.design.composables.PelneTroDisplayMediumText
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

private class ConstraintLayoutContent(
    private val passState: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSet: MutableState<RawConstraintSet?>,
    private val lastConstraintSet: MutableState<RawConstraintSet?>,
    private val uiState: PaymentCheckoutUiState.Normal,
) {
    @Composable
    operator fun invoke() {
        // Writing this state on every composition invalidates whatever reads it, so readers see
        // each content pass.
        passState.value = Unit
        // Only an Unknown source is upgraded to Content; any other recorded source is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // The reset clears the previous pass's references before the two new ones are created, so
        // they do not pile up across recompositions.
        scope.reset()
        val (amount, description) = scope.createRefs()

        PelneTroDisplayMediumText(
            modifier = with(scope) {
                Modifier.constrainAs(amount, CenterInParentConstraint)
            }.padding(end = MainTheme.dimens.spacing8),
            text = uiState.subscriptionCreateOrder.amount.toString(),
        )
        PelneTroHeaderSmallText(
            modifier = with(scope) {
                // Keying remember on amount keeps one anchor constraint object until the amount
                // reference changes.
                Modifier.constrainAs(description, remember(amount) { AnchorToReferenceConstraint(amount) })
            }.padding(bottom = MainTheme.dimens.spacing4),
            text = uiState.subscriptionCreateOrder.amountType ?: ""
        )

        SideEffect {
            val startConstraintSet = RawConstraintSet(scope.containerObject.clone())
            // If either state is still null, the snapshot seeds both of them; otherwise it is sent
            // on the channel.
            if (constraintSet.value == null || lastConstraintSet.value == null) {
                constraintSet.value = startConstraintSet
                lastConstraintSet.value = constraintSet.value
            } else {
                // trySend does not suspend, so if the channel cannot take the value right away,
                // this snapshot is dropped.
                channel.trySend(startConstraintSet)
            }
        }
    }
}

// *** Constraint Layout Content Utility Functions ***
@Composable
internal fun ConstraintLayoutScope.ConstraintLayoutContent(
    state: MutableState<Unit>,
    onSideEffect: () -> Unit,
    normal: PaymentCheckoutUiState.Normal
) {
    state.value = Unit
    // The hash is captured before the children add their constraints so it can be compared once
    // they have.
    val helpersHashCode = helpersHashCode
    reset()
    val (display, header) = createRefs()

    // Display Text
    PelneTroDisplayMediumText(modifier = Modifier
        .constrainAs(display) {
            centerTo(parent)
        }
        .padding(
            end = MainTheme.dimens.spacing8,
        ),
        text = normal.subscriptionCreateOrder.amount.toString()
    )

    // Header Text
    PelneTroHeaderSmallText(modifier = Modifier
        .constrainAs(header) {
            top.linkTo(
                display.bottom
            )
        }
        .padding(
            bottom = MainTheme.dimens.spacing4
        ),
        text = normal.subscriptionCreateOrder.amountType ?: ""
    )
    // The caller's side effect is scheduled only if the helpers hash changed during this pass; an
    // unchanged hash skips it.
    if (this.helpersHashCode != helpersHashCode) {
        SideEffect(onSideEffect)
    }
}
