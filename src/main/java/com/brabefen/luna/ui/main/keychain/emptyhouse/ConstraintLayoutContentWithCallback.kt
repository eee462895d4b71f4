/*
 * Composes the same list-above-dock layout but has no composition source or state syncing.
 * Instead, it compares the scope's helpersHashCode from before the reset with its value after the
 * children are declared, and it schedules onLayoutChanged only when the two differ.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.button.PelneTroButtonDock

/**
 * ConstraintLayout content of the empty houses screen that runs a callback when its helpers change.
 */
internal class ConstraintLayoutContentWithCallback(
    private val invalidator: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val offset: Dp,
    private val padding: PaddingValues,
    private val showList: Boolean,
    private val onAction: (EmptyHousesAction) -> Unit,
    private val uiState: EmptyHousesViewModel.EmptyHousesUiState,
    private val showButton: Boolean,
    private val buttonState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The write signals readers of the invalidator, such as the measure policy, on each
        // composition.
        invalidator.value = Unit
        // This is read before the reset, so it holds the value left by the previous composition.
        val helpersHashCode = scope.helpersHashCode
        // Drops the previous declarations so that the hash afterwards reflects only this
        // composition.
        scope.reset()
        // The list constraints reference the footer ref.
        val (list, footer) = scope.createRefs()

        // EmptyHousesList, constrained against the footer
        val listModifier = remember(footer, offset) { ListConstraints(footer, offset) }
        // Rebuilt only when showList, onAction or uiState changes.
        val listContent = remember(showList, onAction, uiState) {
            EmptyHousesListContent(
                uiState = uiState,
                showList = showList,
                onAction = onAction
            )
        }
        // The constraint is applied first, then the padding and the full size.
        LazyColumn(
            modifier = with(scope) { Modifier.constrainAs(list, listModifier) }
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            content = listContent
        )

        // Button
        PelneTroButtonDock(
            modifier = with(scope) { Modifier.constrainAs(footer, FooterConstraints) },
            content = { ButtonContent(showButton, buttonState).ButtonContent() }
        )

        // Run the callback when the helpers changed
        if (scope.helpersHashCode != helpersHashCode) {
            // The callback is registered only in compositions where the hash changed, and it runs
            // after that composition is applied; an equal hash means no callback.
            SideEffect(onLayoutChanged)
        }
    }
}
