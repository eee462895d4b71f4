/*
 * Renders the lock-integration screen of a navigation host, switching between a view screen and an
 * edit screen. Content collects the event bus, the model's areas and its view-state flows. It
 * takes an integration id from the back-stack arguments, or from the lock's unlock-to-disarm
 * event, and looks that integration up in the supplied list. The model's isEditing flag decides
 * which screen is drawn, and each screen's callbacks flip that flag or reset the model's create,
 * update and delete states.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

class LockIntegrationNavHostContent(
    private val model: SharedUseCasesViewModel,
    private val onCancel: () -> Unit,
    private val titleResId: Int,
    private val integrations: State<List<IntegrationsDto>>,
    private val updateResult: State<ViewModelResult<IntegrationsDto>?>
) {

    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val integrationsEvents = IntegrationsEventBus.events.collectAsState()
        val allAreas = model.allAreas.collectAsState()

        // A missing argument and the literal placeholder "INTEGRATION_ID" both count as no id, so
        // an unfilled route template still takes the fallback below.
        val integrationId = backStackEntry.arguments?.getString("INTEGRATION_ID")

        // Without a real id in the route, fall back to the lock's "unlock -> disarm area" integration
        val filterId = if (integrationId == null || integrationId == "INTEGRATION_ID")
            // find returns the first matching event; when none matches, filterId is null.
            integrationsEvents.value
                .find {
                    val eventAction = it.event
                    val commandAction = it.action

                    // All three must hold: the event comes from this model's lock, it is an
                    // unlock, and its action disarms an alarm area.
                    eventAction.lockId == model.lockId &&
                            eventAction.type == "LOCK_UNLOCKED" &&
                            commandAction.type == "COMMAND_ALARM_AREA_DISARM"
                }?.id
        else
            integrationId

        val myEditingIntegration = model.getIntegration(filterId, integrations.value)

        // Starts empty and survives recomposition; both screens get its current value, and
        // loadConnectedAreas gets the holder itself.
        val prevConnectedAreas = remember { mutableStateOf<List<SecurityArea>>(listOf()) }
        val isEditing = model.isEditing.collectAsState()
        val updateIntegrationViewState = model.updateIntegrationViewState.collectAsState()
        val deleteIntegrationViewState = model.deleteIntegrationViewState.collectAsState()

        // Restarts whenever the area list, the event list or the editing integration changes,
        // cancelling any run still in progress.
        LaunchedEffect(allAreas.value, integrationsEvents.value, myEditingIntegration) {
            loadConnectedAreas(model, myEditingIntegration, integrationsEvents, prevConnectedAreas)
        }

        if (isEditing.value) {
            // The save callback turns the chosen area ids back into SecurityArea objects from
            // allAreas, so any id missing from that list is dropped.
            EditConnectedAreasScreen(
                allAreas.value,
                prevConnectedAreas.value,
                updateIntegrationViewState.value,
                model::resetUpdateIntegrationsViewState,
                false,
                onCancel,
                stringResource(2132085531),
                myEditingIntegration,
                { oldIntegration, areas ->
                    model.updateIntegration(
                        oldIntegrationsDto = oldIntegration,
                        houseId = model.houseId,
                        areas = allAreas.value.filter { it.areaId in areas }
                    )
                },
                {
                    // Leaving edit mode also clears the update state, so an earlier update result
                    // is not carried into the next edit.
                    model.setIsEditing(false)
                    model.resetUpdateIntegrationsViewState()
                }
            )
        } else {
            // The multi-area flag is true only when there are two or more areas; with a single
            // area it is false.
            ConnectedSecurityAreasScreen(
                stringResource(model.getResourceIdForDisconnectDevices(model.resourceIdForInstructionsText)),
                stringResource(model.disconnectDevicesDialogContentStringResourceId),
                titleResId,
                updateResult.value is ViewModelResult.Success,
                {
                    // This close path clears the create state before leaving, unlike the plain
                    // onCancel passed next.
                    model.resetCreateIntegrationsViewState()
                    onCancel()
                },
                onCancel,
                allAreas.value.size > 1,
                prevConnectedAreas.value,
                myEditingIntegration,
                {
                    model.setIsEditing(it)
                },
                model::resetDeleteIntegrationsViewState,
                deleteIntegrationViewState.value,
                model::deleteIntegration,
                model::resetCreateIntegrationsViewState
            )
        }

        // System back only calls onCancel and leaves the editing flag and view states as they are.
        BackHandler {
            onCancel()
        }
    }

    /**
     * Fits Content to the receiver-lambda shape that a navigation destination takes, passing the
     * AnimatedVisibilityScope receiver as the first argument.
     */
    val content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        Content(this, backStackEntry)
    }
}
