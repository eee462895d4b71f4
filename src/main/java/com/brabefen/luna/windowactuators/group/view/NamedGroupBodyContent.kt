/*
 * Renders the group-naming body. It feeds the current view-model result and banner visibility into
 * Content, sends each name edit to the view model, and on continue sets the shared dialog flag to
 * true. The caller owns both state holders, so it sees these changes, and the next recomposition
 * reads them.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel

class NamedGroupBodyContent(
    private val model: NewWindowGroupViewModel,
    private val onBack: () -> Unit,
    private val state: State<ViewModelResult<NewWindowGroupViewModel.ViewState>>,
    private val dialogState: MutableState<Boolean>,
) {

    @Composable
    fun renderContent(paddingValues: PaddingValues) {
            // Both values are read during composition, so a change to state or dialogState redraws
            // Content.
            Content(
                modifier = Modifier.padding(paddingValues),
                state = getViewResult(state),
                showBanner = isBannerVisible(dialogState),
                onNameChanged = { onNameChanged(model, it) },
                onContinue = { showDialog(dialogState) },
                onBack = onBack
            )
    }

    private fun onNameChanged(model: NewWindowGroupViewModel, name: String) {
        model.setGroupListDataAndName(name)
    }

    private fun showDialog(state: MutableState<Boolean>) {
        setBannerVisible(state, true)
    }

}
