package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutUiState
import com.pelnetro.design.composables.PelneTroDisplayMediumText
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.theme.MainTheme

// *** Constraint Layout Content Utility Functions ***
@Composable
internal fun ConstraintLayoutScope.ConstraintLayoutContent(
    state: MutableState<Unit>,
    onSideEffect: () -> Unit,
    normal: PaymentCheckoutUiState.Normal
) {
    state.value = Unit
    // Capture the helpers hash before reset() clears them, so the check at the end can tell
    // whether this pass built different helpers.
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
    // Only a changed helper set fires onSideEffect, and SideEffect defers it until the composition
    // is applied; an unchanged layout triggers nothing.
    if (this.helpersHashCode != helpersHashCode) {
        SideEffect(onSideEffect)
    }
}
