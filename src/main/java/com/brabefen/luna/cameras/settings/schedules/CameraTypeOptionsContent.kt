/*
 * Renders the schedule action choice and the camera selection inside a column: two radio rows pick
 * between enabling the camera and disabling motion alerts, then one checkbox row per house camera
 * toggles that camera. The composable keeps no state of its own. The chosen type and the selected
 * ids come in as parameters, and every tap goes to the view model, so the rows only change when
 * the caller recomposes with new values.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.schedules.toCheckBoxState
import com.brabefen.luna.model.doorbell.Doorbell
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.listItem.PelneTroLargeIconCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ColumnScope.CameraTypeOptionsContent(
    type: CameraScheduleType,
    model: CameraSchedulesViewModel,
    doorbells: State<List<Doorbell>>,
    selectedIds: Set<String>
) {
    PelneTroVerticalSpacer24()
    PelneTroParagraphMediumText(
        text = stringResource(id = R.string.Schedules_Set_Camera_Action),
        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16)
    )
    PelneTroVerticalSpacer16()

    // The two radio rows exclude each other only because each compares against the same type
    // parameter, so exactly one shows as selected for either enum value.
    PelneTroRadioItem(
        title = stringResource(id = R.string.Camera_Enable_Camera),
        description = stringResource(id = R.string.Camera_Enable_Description),
        icon = Icons.STATE_EYE_SLASH.resId,
        selected = type == CameraScheduleType.ENABLE_CAMERA,
        onSelected = {
            model.setAction(CameraScheduleType.ENABLE_CAMERA)
        }
    )
    PelneTroRadioItem(
        title = stringResource(id = R.string.Camera_Disable_Motion),
        description = stringResource(id = R.string.Camera_Disable_Description),
        icon = Icons.BELL_SLASH.resId,
        selected = type == CameraScheduleType.DISABLE_MOTION_ALERTS,
        onSelected = {
            model.setAction(CameraScheduleType.DISABLE_MOTION_ALERTS)
        }
    )
    PelneTroVerticalSpacer24()
    PelneTroParagraphMediumText(
        text = stringResource(id = R.string.Schedules_Select_Cameras),
        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16)
    )
    PelneTroVerticalSpacer16()

    // The rows come from getHouseCameras applied to the doorbells state, one checkbox per returned
    // camera in that order.
    getHouseCameras(cameras = doorbells).forEach {
        // A camera with no locationName shows the unassigned-cameras label as its trailing text,
        // and its checkbox is checked when its ID is in selectedIds.
        PelneTroLargeIconCheckboxItem(
            leadingText = it.name,
            trailingText = it.locationName ?: stringResource(id = R.string.Schedules_Unassigned_Cameras),
            icon = it.icon.resId,
            checkboxValue = selectedIds.contains(it.ID).toCheckBoxState(),
            onStateChange = { checkboxState ->
                model.selectCamera(camera = it, add = checkboxState != CheckboxState.CHECKED)
            }
        )
    }
}
