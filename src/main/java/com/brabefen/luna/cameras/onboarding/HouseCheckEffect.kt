/*
 * Turns the setup view model's current result into the two house flags that the caller owns. A
 * houses payload clears loading and records whether any houses exist. A failure clears loading,
 * marks no houses and navigates to create_house. Processing and other success states leave both
 * flags untouched.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("HouseCheckEffect")

suspend fun HouseCheckEffect(
    navController: NavHostController,
    viewState: State<ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>>,
    isLoadingHouses: MutableState<Boolean>,
    housesFound: MutableState<Boolean?>
) {
    // The value is read once per call, so the flags reflect only the state at the moment the
    // function runs.
    when (val result = viewState.value) {
        is ViewModelResult.Success -> {
            when (val state = result.value) {
                is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.HousesData -> {
                    isLoadingHouses.value = false
                    // An empty list gives false and any non-empty list gives true.
                    housesFound.value = state.houses.isNotEmpty()
                }

                else -> Unit
            }
        }

        is ViewModelResult.Failure -> {
            isLoadingHouses.value = false
            housesFound.value = false
            logger.warn("Failed to load houses. Proceeding as if empty.")
            navController.navigate("create_house")
        }

        is ViewModelResult.Processing -> Unit
    }
}
