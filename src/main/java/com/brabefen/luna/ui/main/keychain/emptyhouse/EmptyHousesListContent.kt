package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.foundation.lazy.LazyListScope

/**
 * The list of the empty houses screen: the houses to pick from, or, with none to show, the intro
 * and a message saying so.
 */
class EmptyHousesListContent(
    private val uiState: EmptyHousesViewModel.EmptyHousesUiState,
    private val showList: Boolean,
    private val onAction: (EmptyHousesAction) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        if (showList) {
            EmptyHousesListBuilder(uiState, !uiState.isDeleting) { onAction(EmptyHousesAction.SelectHouse(it)) }(scope)
        } else {
            scope.item { EmptyHousesScreen() }
            scope.item(content = emptyHousesMessageItem)
        }
    }
}
