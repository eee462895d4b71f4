/*
 * Renders the house-choosing step of the window actuator hub setup and wires its actions into the
 * activity's view model and the nav controller. The screen gets the stored house id as its
 * preselection and a filter that keeps owned houses. Choosing a house records it and moves to
 * DEVICE_LOCATION, while the create action opens the create-house route.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.model.MyHouseData
import com.brabefen.luna.ui.common.universal.setup.ChooseHouseScreen

/**
 * Content of the choose-house route; only houses owned by the user are offered.
 */
class ChooseHouseRouteContent(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {

    @Composable
    fun HouseSelectionScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Read from the activity's view model on each recomposition and passed as houseId, so the
        // screen opens on whatever id that view model holds.
        val preSelectedHouseId = activity.viewModel.obtainSelectedHouseId()
        ChooseHouseScreen(
            function = { houses -> filterOwnedHouses(houses) },
            continueWithHouse = { houseId, houseName ->
                selectHouse(activity, controller, houseId, houseName)
            },
            navigateToCreateHouse = { navigateToCreateHouse(controller) },
            onQuitSetup = activity::onQuitSetup,
            houseId = preSelectedHouseId,
        )
    }

    companion object {
        /**
         * Keeps a house only when its type equals the OWNER level value, so houses with any other
         * level are dropped. An empty list gives an empty list.
         */
        fun filterOwnedHouses(houseList: List<MyHouseData>): List<MyHouseData> =
            houseList.filter { it.type == UserAccessLevel.OWNER.level }

        fun selectHouse(
            activity: WindowActuatorSetupHubActivity,
            controller: NavHostController,
            houseId: String,
            houseName: String?,
        ) {
            // Name and id are both stored before navigating, so both values are in the shared view
            // model when DEVICE_LOCATION is pushed.
            activity.viewModel.apply {
                setSelectedHouseName(houseName)
                setSelectedHouseId(houseId)
            }
            controller.navigate("DEVICE_LOCATION")
        }

        private fun navigateToCreateHouse(controller: NavHostController) {
            // The trailing true is passed as the route's path argument for the create-house step.
            controller.navigate("CREATE_HOUSE/true")
        }
    }
}
