/*
 * Lists the hub access points found by the view model's last scan and lets the user pick one. The
 * view model then loads the user's houses and emits a navigation state. A LaunchedEffect keyed on
 * that state turns it into a route: house creation, house choice or the device location step. Back
 * and the top bar's arrow pop the stack, and the trailing icon quits the setup.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel.ViewState
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/** Several hub access points in range: the user picks the hub to set up, then the house step follows. */
@Composable
fun WindowActuatorHubMultipleHubsFoundScreen(
    viewModel: WindowActuatorSetupHubViewModel,
    controller: NavController,
    onQuitSetup: () -> Unit,
) {
    val state by viewModel.viewState.collectAsState()
    // A plain property, read again on each recomposition; getAvailableHubList fills it before
    // emitting its result, so the list is set when this screen shows.
    val hubs = viewModel.foundHubs
    BackHandler { controller.popBackStack() }

    // Runs again whenever the state changes. Failures and processing states give a null value, so
    // they navigate nowhere.
    LaunchedEffect(state) {
        val value = (state as? ViewModelResult.Success)?.value
        when (value) {
            is ViewState.NavigateToHouseCreate -> controller.navigate("CREATE_HOUSE/${false}")
            is ViewState.NavigateToHouseSelect -> controller.navigate("CHOOSE_HOUSE")
            is ViewState.ContinueWithHouse -> controller.navigate("DEVICE_LOCATION")
            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.radbase_select_hub_list_hint),
                navIcon = Icons.ARROW_LEFT.resId,
                onNavClick = { controller.popBackStack() },
                trailingIcon = Icons.XMARK.resId,
                onTrailingClick = onQuitSetup,
            )
        }
    ) {
        LazyColumn {
            // Each row passes its access point name to chooseHub, which stores it and starts the
            // house step.
            items(hubs) { hub ->
                PelneTroCompactItem(title = hub, onClick = { viewModel.chooseHub(hub) })
            }
        }
    }
}
