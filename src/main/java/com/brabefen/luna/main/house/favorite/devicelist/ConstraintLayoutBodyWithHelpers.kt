/*
 * Builds the same list-above-dock layout as ConstraintLayoutBody but does not snapshot constraint
 * sets itself. It compares the scope's helpersHashCode from before the reset with the value after
 * the children are declared. Only when the two differ does it schedule onSideEffect, leaving the
 * rebuild of constraints to the caller.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.button.PelneTroButtonDock

@Composable
internal fun ConstraintLayoutBodyWithHelpers(
    recomposeFlag: MutableState<Unit>,
    scope: ConstraintLayoutScope,
    onSideEffect: () -> Unit,
    padding: PaddingValues,
    uiState: FavoriteDevicesUiState,
    onToggleAll: () -> Unit,
    onToggleDevice: (String) -> Unit,
    onRetry: () -> Unit,
) {
    recomposeFlag.value = Unit
    // Read before reset so that the value left by the previous pass can be compared with what this
    // pass declares.
    val hashCode = scope.helpersHashCode
    // Clears the previous pass's declarations before createRefs hands out the references for this
    // pass.
    scope.reset()
    val (lazyColumn, button) = scope.createRefs()
    val defaultSpacing = Arrangement.spacedBy(1.dp)
    with(scope) {
        LazyColumn(
            modifier = Modifier
                .constrainAs(lazyColumn, remember<ConstrainScope.() -> Unit>(button) {
                    {
                        // Pins the list's bottom edge to the dock's top edge.
                        bottom.linkTo(button.top)
                    }
                })
                .padding(paddingValues = padding)
                .fillMaxSize(), verticalArrangement = defaultSpacing,
            content = remember(uiState, onToggleAll, onToggleDevice) {
                // Recreated only when the UI state or either toggle callback changes.
                LazyDeviceListContent(
                    uiState = uiState,
                    onToggleAll = onToggleAll,
                    onToggleDevice = onToggleDevice
                )
            }
        )
        PelneTroButtonDock(
            modifier = Modifier.constrainAs(button, remember { EmptyConstraintBlock }),
            content = ButtonDockContent(uiState = uiState, onRetry = onRetry)
        )
    }
    // Helpers changed during this composition, so the constraints must be rebuilt.
    if (hashCode != scope.helpersHashCode) {
        // Runs onSideEffect after this composition is applied; with an unchanged hash no effect is
        // scheduled.
        SideEffect(effect = onSideEffect)
    }
}
