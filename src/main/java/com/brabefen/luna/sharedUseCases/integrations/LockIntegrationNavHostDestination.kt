/*
 * Shows the connected-devices screen for one lock integration as a navigation destination. Content
 * picks the integration from the back-stack argument or from the view model's current lock, event
 * and action. It then derives that integration's connected cameras and users through the view
 * model and hands them, with localized texts, to ConnectedDevicesScreen. Two effects run beside
 * rendering: one passes the chosen integration to the view model, and the other runs
 * ClearEditingCoroutine once on entry. Editing leads to camera selection after view state is
 * reset.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

internal class LockIntegrationNavHostDestination(
    private val model: SharedUseCasesViewModel,
    private val includeAll: Boolean,
    private val screenMode: Int,
    private val onClose: () -> Unit,
    private val navController: NavHostController,
    private val integrations: State<List<IntegrationsDto>>,
    private val updateResult: State<ViewModelResult<IntegrationsDto>?>
) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {
        with(backStackEntry) {
            // Without an explicit id, use the integration matching the selected lock, event and action
            val integrationId = arguments?.getString("INTEGRATION_ID")
                ?: integrations.value.firstOrNull {
                    // Types are compared by enum name, so a null eventType or actionType gives
                    // null, and only integrations whose stored type is also null match that
                    // clause.
                    it.event.lockId == model.lockId && it.event.type == model.eventType?.name && it.action.type == model.actionType?.name
                }?.id
            val integration = model.getIntegration(integrationId, integrations.value)
            val cameras = model.getCameras(includeAll)
            val users = model.allHouseUsers.collectAsState()
            val connectedCameras = model.getConnectedCameras(integration, cameras)
            val connectedUsers = model.getConnectedUsers(integration, users.usersValue())

            // Keyed on the integration, so the coroutine restarts whenever recomposition resolves
            // a different one, for example after the integrations list changes.
            LaunchedEffect(integration) {
                com.brabefen.luna.sharedUseCases.integrations.SetCurrentIntegrationCoroutine(model, integration)
            }

            // Keyed on Unit, so it runs once when this destination enters composition and not on
            // later recompositions.
            LaunchedEffect(Unit) {
                com.brabefen.luna.sharedUseCases.integrations.ClearEditingCoroutine(model)
            }

            val instructionsText = stringResource(
                id = model.getResourceIdForDisconnectDevices(model.resourceIdForInstructionsText)
            )
            val contentText = stringResource(id = model.disconnectDevicesDialogContentStringResourceId)

            // Only a Success result shows the banner; a null or non-Success result hides it.
            val successUpdate = updateResult.value is ViewModelResult.Success

            ConnectedDevicesScreen(
                viewModel = model,
                disconnectDevicesInstructions = instructionsText,
                disconnectDevicesDialogContent = contentText,
                backgroundColor = screenMode,
                showBanner = successUpdate,
                onBackPressed = onClose,
                onEdit = { startCameraSelection(model, navController) },
                onSuccessfulDisconnect = onClose,
                connectedDevices = connectedCameras,
                deviceId = model.lockId,
                connectedUsers = connectedUsers
            )
        }
    }

    private fun State<List<IntegrationUser>?>.usersValue() = this.value

    /**
     * Both view states are reset and editing is switched on before navigating, so the camera
     * selection route is entered only after that setup is done.
     */
    private fun startCameraSelection(model: SharedUseCasesViewModel, navController: NavHostController) {
        model.resetCreateIntegrationsViewState()
        model.resetUpdateIntegrationsViewState()
        model.setIsEditing(true)
        navController.navigate("ROUTE_SELECT_CAMERAS")
    }

}
