/*
 * Drives the user-selection step of the integration flow. Content collects the editing flag, house
 * users and create/update results from the view model, finds the integration tied to model.lockId,
 * and gives SelectUsersScreen the users already connected to it. Confirming either updates the
 * current integration or creates a new one, depending on isEditing. Success opens the
 * connected-devices route, and retrying clears both result states before popping back.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

class SelectUsersDestination(
    private val model: SharedUseCasesViewModel,
    private val controller: NavHostController,
    private val onBack: () -> Unit,
    private val integrationsState: State<List<IntegrationsDto>>,
) {

    @Composable
    fun Content(
        scope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val isEditing by model.isEditing.collectAsState()
        val allHouseUsers = model.allHouseUsers.collectAsState()
        val createIntegrationsViewState = model.createIntegrationsViewState.collectAsState()
        val updateIntegrationsViewState = model.updateIntegrationViewState.collectAsState()

        // Reading integrationsState.value during composition means a new integrations list
        // recomposes Content and repeats this lookup.
        val integrationId = model.getConnectedIntegrationId(integrationsState.value, model.lockId)
        val integration = model.getIntegration(integrationId, integrationsState.value)
        val filteredUsers = model.getConnectedUsers(
            integrationDto = integration,
            users = allHouseUsers.value
        )

        val pageTitle = stringResource(R.string.selectUsersPageTitle)

        // The result shown follows the branch saveSelectedUsers takes: update state when editing,
        // create state otherwise. onConnect maps the selected ids back to full user objects, so
        // any id missing from allHouseUsers is dropped.
        SelectUsersScreen(
            instructions = pageTitle,
            onNavigateBack = remember(controller) { { controller.popBackStack() } },
            finishActivity = onBack,
            onConnectSuccess = { navigateToConnectedDevices(model, controller, isEditing, createIntegrationsViewState) },
            onConnect = { ids -> saveSelectedUsers(model, isEditing, allHouseUsers.value.orEmpty().filter { it.id in ids }) },
            allUsers = allHouseUsers.value.orEmpty(),
            connectedUsers = filteredUsers,
            result = if (isEditing) updateIntegrationsViewState.value else createIntegrationsViewState.value,
            onTryAgain = { resetAndNavigateBack(model, controller) }
        )
    }
}

fun navigateToConnectedDevices(
    model: SharedUseCasesViewModel,
    controller: NavHostController,
    isEditing: Boolean,
    createIntegrationsViewState: State<ViewModelResult<IntegrationsDto>?>,
) {
    // When creating, the id comes only from a Success create result; any other state gives an
    // empty id and the route ends in a bare slash. When editing, a null id is written into the
    // route as the text null.
    val id = if (isEditing) {
        model.currentIntegration?.id
    } else {
        (createIntegrationsViewState.value as? ViewModelResult.Success)?.value?.id ?: ""
    }

    controller.navigate("ROUTE_CONNECTED_DEVICES/$id")
}

fun saveSelectedUsers(
    model: SharedUseCasesViewModel,
    isEditing: Boolean,
    users: List<IntegrationUser>
) {
    // Editing passes the current integration along with house, cameras and users, while creating
    // sends event type, action type and model.lockId as the device.
    if (isEditing) {
        model.updateIntegration(
            integrationDto = model.currentIntegration,
            houseId = model.houseId,
            cameraIds = model.selectedCameraIds,
            users = users
        )
    } else {
        model.createIntegrations(
            eventType = model.eventType,
            actionType = model.actionType,
            houseId = model.houseId,
            deviceId = model.lockId,
            cameraIds = model.selectedCameraIds,
            users = users
        )
    }
}

fun resetAndNavigateBack(
    model: SharedUseCasesViewModel,
    controller: NavHostController
) {
    // Both states are cleared because this handler serves both create and edit modes.
    model.resetCreateIntegrationsViewState()
    model.resetUpdateIntegrationsViewState()
    controller.popBackStack()
}
