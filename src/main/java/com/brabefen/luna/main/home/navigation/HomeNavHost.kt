package com.brabefen.luna.main.home.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.main.home.ui.DashboardScreen
import com.brabefen.luna.main.home.vm.DashboardViewModel
import com.brabefen.luna.main.house.devices.AllDevicesActivity
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import org.slf4j.LoggerFactory

/** Route of the house dashboard, the start of the home screen. */
const val HOME_DASHBOARD_ROUTE = "dashboard"

private val logger = LoggerFactory.getLogger("HomeNavHost")

/**
 * Navigation of the home screen. [houseId] is the house the screen was opened for, or null; the
 * dashboard then selects the first of the user's houses. "All devices" opens the selected house's
 * device list; "+" opens the add-device flow, as the keychain's side menu does.
 */
@Composable
fun HomeNavHost(
    dashboardViewModel: DashboardViewModel,
    houseId: String?,
) {
    val navController = rememberNavController()
    var selectedHouseId by remember { mutableStateOf(houseId) }
    val context = LocalContext.current
    NavHost(navController = navController, startDestination = HOME_DASHBOARD_ROUTE) {
        composable(HOME_DASHBOARD_ROUTE) {
            DashboardScreen(
                viewModel = dashboardViewModel,
                onEmptyHouse = { empty -> logger.debug("Dashboard has houses: {}", !empty) },
                onUpdateSelectedHouse = { id ->
                    if (selectedHouseId != id) {
                        selectedHouseId = id
                        logger.debug("Selected house changed")
                    }
                },
                onAllDevices = { context.startActivity(AllDevicesActivity.createIntent(context, selectedHouseId!!)) },
                onAddDevice = { context.startActivity(AddDeviceActivityReskinned.createIntent(context)) },
            )
        }
    }
}
