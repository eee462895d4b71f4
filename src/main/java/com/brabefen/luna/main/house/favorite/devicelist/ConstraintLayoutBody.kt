/*
 * Composes the favorite-devices body inside a ConstraintLayout scope: a LazyColumn of device rows
 * whose bottom is linked to the top of a button dock. Each pass resets the scope before creating
 * references, so the constraints come only from this composition. After the composition is
 * applied, ConstraintSetCapture snapshots the scope's constraints. It seeds firstSet and secondSet
 * or sends the snapshot through channel.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.button.PelneTroButtonDock
import kotlinx.coroutines.channels.Channel

@Composable
internal fun ConstraintLayoutBody(
    recomposeFlag: MutableState<Unit>,
    compositionSource: Ref<CompositionSource?>,
    scope: ConstraintLayoutScope,
    channel: Channel<RawConstraintSet>,
    firstSet: MutableState<RawConstraintSet?>,
    secondSet: MutableState<RawConstraintSet?>,
    padding: PaddingValues,
    uiState: FavoriteDevicesUiState,
    onToggleAll: () -> Unit,
    onToggleDevice: (String) -> Unit,
    onRetry: () -> Unit,
) {
    // Written on every composition so that code reading this state can react whenever the body
    // recomposes.
    recomposeFlag.value = Unit
    // Only an Unknown source is changed to Content; any value already set is left as it is.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Clears what the previous pass declared, so createRefs and constrainAs start from an empty
    // set.
    scope.reset()
    val (lazyColumn, button) = scope.createRefs()
    val defaultSpacing = Arrangement.spacedBy(1.dp)
    with(scope) {
        // The constraint lambda is remembered per button reference, so the same block instance is
        // reused across recompositions.
        LazyColumn(
            modifier = Modifier
                .constrainAs(lazyColumn, remember<ConstrainScope.() -> Unit>(button) {
                    {
                        bottom.linkTo(button.top)
                    }
                })
                .padding(paddingValues = padding)
                .fillMaxSize(), verticalArrangement = defaultSpacing,
            content = remember(uiState, onToggleAll, onToggleDevice) {
                // Row content is rebuilt only when the UI state or one of the two toggle callbacks
                // changes.
                LazyDeviceListContent(
                    uiState = uiState,
                    onToggleAll = onToggleAll,
                    onToggleDevice = onToggleDevice
                )
            }
        )
        // The dock gets an empty constraint block; only the list refers to the dock.
        PelneTroButtonDock(
            modifier = Modifier.constrainAs(button, remember { EmptyConstraintBlock }),
            content = ButtonDockContent(uiState = uiState, onRetry = onRetry),
        )
    }
    SideEffect(
        effect = remember(scope, channel) {
            // The capture is remembered per scope and channel, so it keeps the state holders it
            // was first given.
            ConstraintSetCapture(scope, firstSet, secondSet, channel)
        },
    )
}
