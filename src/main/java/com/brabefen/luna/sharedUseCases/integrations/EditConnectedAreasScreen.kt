/*
 * Shows the screen for changing which security areas an integration is linked to. It picks one of
 * three views from the current save result: a progress view, an error view with a
 * leave-confirmation dialog, or the area picker. The picked list of strings goes to
 * updateIntegration together with the integration DTO, and a Success result triggers
 * onSuccessCallback.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R as StringsR
import com.brabefen.luna.R as ErrorsR
import com.brabefen.luna.R as SharedUseCasesR
import com.brabefen.luna.R as OutdoorsR
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.data.dto.MessageResponse
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@Composable
fun EditConnectedAreasScreen(
    allAreas: List<SecurityArea>,             // full list available
    connectedAreas: List<SecurityArea>,       // those already mapped to the integration
    result: ViewModelResult<MessageResponse>?,
    onTryAgain: () -> Unit,
    isEnabled: Boolean,
    onNavigateBack: () -> Unit,
    instructions: String,
    integrations: IntegrationsDto?,
    updateIntegration: (IntegrationsDto, List<String>) -> Unit,
    onSuccessCallback: () -> Unit
) {
    // Flag for the leave-confirmation dialog. Only the error view's close button sets it to true,
    // and both dialog buttons set it back to false.
    val (isDialogVisible, setDialogVisible) = remember { mutableStateOf(false) }
    // Keyed on result, so the effect restarts only when a different result value arrives. A
    // Success that stays unchanged across recompositions fires onSuccessCallback once, not on
    // every redraw.
    LaunchedEffect(result) {
        if (result is ViewModelResult.Success) {
            onSuccessCallback()
        }
    }
    // Drawn before the branch below, so the dialog overlays whichever view is showing. The left
    // button hides it and leaves the screen, while the right button only hides it.
    if (isDialogVisible) {
        PelneTroAlertDialog(
            title = stringResource(SharedUseCasesR.string.shared_use_cases_back_pressed_alert_title),
            message = stringResource(SharedUseCasesR.string.shared_use_cases_back_pressed_alert_description),
            rightButtonText = stringResource(StringsR.string.keep_editing),
            onRightClick = { setDialogVisible(false) },
            leftButtonText = stringResource(SharedUseCasesR.string.shared_use_cases_cancel_alert_button),
            onLeftClick = {
                setDialogVisible(false)
                onNavigateBack()
            }
        )
    }
    // Processing and Failure replace the picker entirely, and null, Success or any other result
    // falls through to the picker.
    if (result is ViewModelResult.Processing) {
        ProgressScreen(
            title = stringResource(StringsR.string.please_wait_upper_case),
            message = stringResource(ErrorsR.string.error_loading_add_integration_screen_title),
            false
        )
    } else if (result is ViewModelResult.Failure) {
        ErrorScreen(
            title = stringResource(OutdoorsR.string.outdoors_loading_error_title),
            description = stringResource(OutdoorsR.string.outdoors_loading_error_message),
            onTryAgain = onTryAgain,
            primaryButtonText = stringResource(OutdoorsR.string.outdoors_action_retry),
            showCloseButton = true,
            showTertiaryButton = false,
            showSecondaryButton = false,
            onClose = {
                setDialogVisible(true)
            }
        )
    } else {
        // When integrations is null, the selection is dropped without calling updateIntegration,
        // so tapping connect has no effect.
        fun updateIntegrationAreas(areas: List<String>) {
            integrations?.let { dto ->
                updateIntegration(dto, areas)
            }
        }

        // The none option is offered only when there are no areas at all, and the picker's back
        // action leaves directly, without the confirmation dialog.
        SelectSecurityAreasScreenContent(
            securityAreas = allAreas,
            preselectedAreas = connectedAreas,
            singleSelection = isEnabled,
            instructions = instructions,
            onBackPressed = onNavigateBack,
            onConnectClicked = { updateIntegrationAreas(it) },
            showNoneOption = allAreas.isEmpty()
        )
    }
}
