/*
 * Composes the empty houses screen inside a ConstraintLayout scope: a LazyColumn constrained
 * against a button dock. Each composition writes the invalidator, moves the composition source
 * from Unknown to Content, resets the scope and creates two fresh refs before it declares the
 * children. The list modifier and the list content are remembered and rebuilt only when their keys
 * change. After composition, a remembered updater runs as a side effect and works on measureState,
 * placeState and the channel.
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
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.button.PelneTroButtonDock
import kotlinx.coroutines.channels.Channel

/**
 * ConstraintLayout content of the empty houses screen: the house list above the button dock.
 */
internal class ConstraintLayoutContent(
    private val invalidator: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val measureState: MutableState<RawConstraintSet?>,
    private val placeState: MutableState<RawConstraintSet?>,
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
        // Write on every composition so that readers of the invalidator, such as the measure
        // policy that reads it, can be invalidated when the content is recomposed.
        invalidator.value = Unit
        // Only an Unknown source is changed, so a source that is already set is left as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears what the previous composition declared, so the refs and constraints below are
        // built from scratch each time.
        scope.reset()
        // The first ref is for the list and the second is for the footer, which the list's
        // constraints point at.
        val (list, footer) = scope.createRefs()

        // EmptyHousesList, constrained against the footer
        val listModifier = remember(footer, offset) { ListConstraints(footer, offset) }
        // This is rebuilt only when one of these keys changes, so a new onAction lambda instance
        // on each composition also forces a rebuild.
        val listContent = remember(showList, onAction, uiState) {
            EmptyHousesListContent(
                uiState = uiState,
                showList = showList,
                onAction = onAction
            )
        }
        // The constraint is applied before the padding and fillMaxSize, and items are spaced 1.dp
        // apart.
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

        // Synchronize states
        val updater = remember(scope, channel) {
            // measureState and placeState are captured when the updater is created but are not
            // keys, so new state objects are only picked up after the scope or the channel
            // changes.
            ConstraintStateUpdater(scope, measureState, placeState, channel)
        }
        // This runs after the composition is applied, so the updater sees the constraints declared
        // above.
        SideEffect(updater)
    }
}
