/*
 * Builds the device-selection screen body from a navigation controller, a close callback, the
 * group view model and its observed view state. Because viewState.value is read inside the
 * composable, changes to that state recompose the layout. User actions go two ways: select-all
 * toggles and device checkbox changes go to the view model, and confirm navigates to the
 * named-group route.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel

class ScreenContent(
    private val controller: NavController,
    private val onClose: () -> Unit,
    private val model: NewWindowGroupViewModel,
    private val viewState: State<ViewModelResult<NewWindowGroupViewModel.ViewState>>
) {
    @Composable
    fun ScreenBody(it: PaddingValues) {
        // The padding passed in is applied through the layout's modifier.
        SelectDevicesLayout(
            modifier = Modifier.padding(it),
            viewState = viewState.value,
            onConfirmClick = { navigateToNamedGroup(controller) },
            onClose = onClose,
            onSelectAllChange = { selectAllButtonChecked(model, it) },
            onDeviceSelectedChanged = { notifyCheckBoxState(model) }
        )
    }

    companion object {
        private fun navigateToNamedGroup(controller: NavController) {
            // The route must match a destination in the controller's graph, or navigate throws.
            controller.navigate("NAMED_GROUP")
        }

        private fun selectAllButtonChecked(model: NewWindowGroupViewModel, it: Boolean) {
            model.selectAllButtonChecked(it)
        }

        private fun notifyCheckBoxState(model: NewWindowGroupViewModel) {
            model.notifyCheckBoxState()
        }
    }
}
