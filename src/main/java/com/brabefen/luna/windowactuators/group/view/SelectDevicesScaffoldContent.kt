/*
 * Shows the device-selection screen as a Material Scaffold: onBack goes to the top bar, and the
 * navigation controller, completion callback, view model and observed state go to the screen body.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel

class SelectDevicesScaffoldContent(
    private val onBack: () -> Unit,
    private val navController: NavController,
    private val onDone: () -> Unit,
    private val viewModel: NewWindowGroupViewModel,
    private val state: State<ViewModelResult<NewWindowGroupViewModel.ViewState>>
)  : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Scaffold passes its inner padding as `it` to ScreenBody, so the body can keep clear of
        // the top bar.
        Scaffold(
            topBar = { NavigationIconContent(onBack).TopBarContent() },
            content = { ScreenContent(navController, onDone, viewModel, state).ScreenBody(it) }
        )
    }
}
