/*
 * Shows the security-area picker and turns the chosen areas into an integration create request.
 * `invoke` collects three flows: all areas, the create result, and the areas-loading state. On
 * connect, the full area list is filtered by the selected ids and passed to the model, together
 * with the event, action, house, lock, alarm and arm state already stored on it. A successful
 * connect resets the create state and then navigates to the connected-security-areas route for the
 * returned integration id.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * UI content for security area selection screen.
 */
internal class SecurityAreaSelectionContent(
    private val model: SharedUseCasesViewModel,
    private val onBackClick: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        val allSecurityAreas = model.allAreas.collectAsState()
        val createState = model.createIntegrationsViewState.collectAsState()
        // This state is read only to tell whether the areas are still loading.
        val areasState = model.securityAreasViewState.collectAsState()
        
        // The instructions slot receives this resolved string resource.
        val title = stringResource(2132085531)
        
        // While the areas load (Processing), the screen shows its none row instead of the no-areas
        // error; once they are in, or have failed, the error shows when there are none.
        SelectSecurityAreasScreen(
            singleSelection = false,
            instructions = title,
            onBackPressed = onBackClick,
            onConnectSuccess = { integrationId ->
                navigateToSecurityAreas(model, navController, integrationId)
            },
            allAreas = allSecurityAreas.value,
            onConnectClicked = { selectedAreas ->
                createIntegrationsForAreas(model, allSecurityAreas.value.filter { it.areaId in selectedAreas })
            },
            connectResult = createState.value,
            resetViewState = model::resetCreateIntegrationsViewState,
            showNoneOption = areasState.value is ViewModelResult.Processing
        )
    }
    
    private companion object {
        /**
         * The create state is reset before navigating, so the stored success result is already
         * cleared when the next route opens.
         */
        fun navigateToSecurityAreas(
            model: SharedUseCasesViewModel,
            navController: NavHostController,
            integrationId: String
        ) {
            model.resetCreateIntegrationsViewState()
            val route = "ROUTE_CONNECTED_SECURITY_AREAS/$integrationId"
            navController.navigate(route)
        }
        
        fun createIntegrationsForAreas(
            model: SharedUseCasesViewModel,
            securityAreas: List<SecurityArea>
        ) {
            // Only the filtered areas are sent, with `addAll` false. An empty selection passes an
            // empty list.
            model.createIntegrations(
                eventType = model.eventType,
                actionType = model.actionType,
                houseId = model.houseId,
                lockId = model.lockId,
                alarmId = model.alarmId,
                securityAreas = securityAreas,
                newArmState = model.armState,
                addAll = false
            )
        }
    }
}
