/*
 * Turns the view model's lookup state into what the page shows. A spinner is shown while the state
 * is still null. An error screen, whose retry calls loadCompatibleLocks again, is shown for a
 * failed call or an invalid serial number. A success or an empty answer instead causes a one-time
 * navigation to the existing-locks or new-lock route. Both navigations pop ScreenHandler itself,
 * so Back from the next page skips this waiting page.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/**
 * The module-compatible screen's first page: waits for the compatible locks, then goes on to the
 * list of the user's locks that fit the module, or, when none fits, to the new-lock choice. A failed
 * lookup shows an error that loads again.
 */
@Composable
fun ModuleCompatibleLockHandler(viewModel: ModuleCompatibleLocksViewModel, navController: NavController) {
    val viewState = viewModel.viewState.observeAsState()
    MainTheme {
        when (val state = viewState.value) {
            is ModuleCompatibleLocksViewModel.ViewState.ApiSuccess -> LaunchedEffect(state) {
                // The effect is keyed on the state object, so it runs once per new success state,
                // not on each recomposition. Locks the cloud lists without an id are dropped
                // before the list is handed to the view model.
                viewModel.setCompatibleLocksList(state.compatibleLocksList.filter { it.lockID != null }.toMutableList())
                // inclusive = true removes ScreenHandler as well as anything above it.
                navController.navigate("ExistingLocksRoute") { popUpTo("ScreenHandler") { inclusive = true } }
            }
            ModuleCompatibleLocksViewModel.ViewState.NoCompatibleLocksFound -> LaunchedEffect(state) {
                // Same pop as for the success case, so leaving the new-lock choice does not return
                // here.
                navController.navigate("NewLockRoute") { popUpTo("ScreenHandler") { inclusive = true } }
            }
            is ModuleCompatibleLocksViewModel.ViewState.ApiFailed,
            is ModuleCompatibleLocksViewModel.ViewState.InvalidModuleSerialNumber -> ErrorScreen(
                title = stringResource(R.string.generic_error_title),
                primaryButtonText = stringResource(R.string.try_again_button_label),
                showPrimaryButton = true,
                onPrimaryButtonClick = viewModel::loadCompatibleLocks
            )
            // observeAsState starts at null until the LiveData first emits, so null means the
            // lookup has not answered yet.
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                PelneTroProgressSpinner(text = stringResource(R.string.loading))
            }
        }
    }
}
