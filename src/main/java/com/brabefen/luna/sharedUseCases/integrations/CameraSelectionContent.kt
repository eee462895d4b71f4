/*
 * Shows the camera-picking step of an integration flow and moves the user on from it. `invoke`
 * collects the editing flag and the create and update result flows. It finds the integration
 * connected to the model's lock and preselects that integration's cameras. On confirm, event types
 * that accept a user parameter store the chosen cameras on the model and go to user selection.
 * Other event types ask the model to create or update the integration, and success navigates to
 * the connected-devices route for the relevant integration id.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * UI content for camera selection screen.
 */
internal class CameraSelectionContent(
    private val model: SharedUseCasesViewModel,
    private val selectUsers: Boolean,
    private val onBackClick: () -> Unit,
    private val navController: NavHostController,
    private val integrations: State<List<IntegrationsDto>>
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        val isEditing = model.isEditing.collectAsState()
        val createIntegrationsViewState = model.createIntegrationsViewState.collectAsState()
        val updateIntegrationsViewState = model.updateIntegrationViewState.collectAsState()
        
        val isAnyUserCameraEventType =
            try {
                // A null `eventType` becomes an empty name, and `valueOf("")` throws
                // `IllegalArgumentException`. The catch turns that, or any name that is not an
                // `IntegrationEventType` constant, into false.
                IntegrationEventType.valueOf(model.eventType?.name ?: "").acceptsUserParam()
            } catch (e: IllegalArgumentException) {
                false
            }
        
        // The connected integration id and the cameras derived from it are recomputed on every
        // recomposition from the current `integrations` value.
        val connectedIntegrationId = model.getConnectedIntegrationId(
            integrations.value,
            model.lockId
        )

        val integration = model.getIntegration(
            connectedIntegrationId,
            integrations.value
        )

        val cameras = model.getCameras(selectUsers)
        val connectedCameras = model.getConnectedCameras(
            integration,
            cameras
        )
        
        // A null `actionType` gives false here.
        val isSingleCameraAction = model.actionType?.let { it.isSingleCameraAction() } ?: false
        val instructionsText = model.resourceIdForInstructionsText
        // The title resource follows the same user-parameter check that later decides where
        // confirming leads.
        val title = if (isAnyUserCameraEventType) {
            2132083860
        } else {
            2132083791
        }
        
        SelectCamerasScreen(
            multiSelect = isSingleCameraAction,
            messageRes = instructionsText,
            titleRes = title,
            onBackPressed = onBackClick,
            onSuccess = {
                navigateToConnectedDevices(
                    model,
                    navController,
                    isEditing,
                    createIntegrationsViewState
                )
            },
            onConfirmButton = { cameraIds ->
                onCamerasConfirmed(
                    isAnyUserCameraEventType,
                    model,
                    navController,
                    cameras.filter { it.getID() in cameraIds }
                )
            },
            allCameras = model.getCameras(selectUsers),
            selectedCameras = connectedCameras.map { it.id ?: "" },
            result = if (isEditing.value) {
                // The shown result follows the editing flag: the update state while editing, the
                // create state otherwise.
                updateIntegrationsViewState.value
            } else {
                createIntegrationsViewState.value
            },
            onRetry = {
                resetIntegrationViewStates(model)
            }
        )
    }
    
    private companion object {
        /**
         * Despite its name, `cameraIds` holds the `Doorbell` objects whose IDs the screen
         * returned, filtered from `getCameras(selectUsers)`.
         */
        fun onCamerasConfirmed(
            isAnyUserCameraEventType: Boolean,
            model: SharedUseCasesViewModel,
            navController: NavHostController,
            cameraIds: List<Doorbell>
        ) {
            // For user-parameter events, creation is deferred. The cameras wait in
            // `selectedCameraIds` until users are chosen on the next route.
            if (isAnyUserCameraEventType) {
                model.selectedCameraIds = cameraIds
                navController.navigate("ROUTE_SELECT_USERS")
            } else {
                model.createOrUpdateIntegration(cameraIds)
            }
        }
        
        fun navigateToConnectedDevices(
            model: SharedUseCasesViewModel,
            navController: NavHostController,
            isEditing: State<Boolean>,
            createIntegrationsViewState: State<ViewModelResult<IntegrationsDto>?>
        ) {
            // While editing, the current integration's id is used; otherwise the id of the created one
            val integrationId = if (isEditing.value) {
                model.currentIntegration?.id
            } else {
                // Any create state other than `Success`, such as null, processing or error, yields
                // an empty id, so the route becomes `ROUTE_CONNECTED_DEVICES/`.
                when (val result = createIntegrationsViewState.value) {
                    is ViewModelResult.Success -> result.value?.id ?: ""
                    else -> ""
                }
            }
            
            val route = "ROUTE_CONNECTED_DEVICES/$integrationId"
            navController.navigate(route)
        }

        /**
         * Both states are cleared so that a retry clears the error whichever of create or update
         * produced it.
         */
        fun resetIntegrationViewStates(model: SharedUseCasesViewModel) {
            model.resetCreateIntegrationsViewState()
            model.resetUpdateIntegrationsViewState()
        }
    }
}
