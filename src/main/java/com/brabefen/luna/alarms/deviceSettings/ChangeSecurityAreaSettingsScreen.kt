/*
 * Shows a list of security areas for an alarm hub and lets the user pick one, starting from the
 * area that matches the hub's first area id. Each area is reduced to a Triple, and the selected
 * Triple lives in remembered state. While the selection differs from the starting area and has not
 * yet been confirmed, a confirm button is shown and system back opens a leave-warning dialog.
 * Confirming passes a copy of the hub to onHubChange.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Renders the screen with one mock hub and one mock area, leaving both callbacks as their no-op
 * defaults.
 */
@Preview
@Composable
fun ChangeSecurityAreaSettingsPreview() {
    ChangeSecurityAreaSettingsScreen(
        MockAlarmDevices.alarmHubDto.toAlarmHub(),
        listOf(MockAlarmDevices.mockSecurityArea.toSecurityArea())
    )
}

/**
 * onBack is reached from the top bar's navigation icon and from the dialog's leave button;
 * onHubChange gets the updated hub copy.
 */
@Composable
fun ChangeSecurityAreaSettingsScreen(
    alarmHub: AlarmHub,
    securityAreasResponse: List<SecurityArea>,
    onHubChange: (AlarmHub) -> Unit = {},
    onBack: () -> Unit = {}
) {
    // Set by the back handler and cleared by either dialog button, so the dialog is shown only
    // between a system back press and the user's answer.
    var dialogVisible by remember { mutableStateOf(false) }

    // Triple holds name, hubFirmwareAreaId and areaId; third (areaId) identifies the area for
    // selection and for the confirmed result.
    val areas = securityAreasResponse.map {
        Triple(first = it.name, second = it.hubFirmwareAreaId, third = it.areaId)
    }
    // Precondition: an area whose areaId equals the hub's first area id must exist; otherwise
    // first throws NoSuchElementException, as does first() on an empty areaIds list.
    val initialArea = areas.first { alarmHub.areaIds?.first() == it.third }
    // remember keeps the user's pick across recompositions, while initialArea is recomputed each
    // time and compared structurally on all three Triple fields.
    var selectedArea by remember { mutableStateOf(initialArea) }

    // Hides the confirm button after a confirm until another row is tapped. For example, starting
    // on A, pick B and the button shows; confirm and it hides; tap A and it stays hidden because A
    // is the initial area; tap C and it shows again.
    var confirmButtonPressed by remember { mutableStateOf(false) }

    MainTheme {
        if (dialogVisible) {
            PelneTroAlertDialog(
                title = stringResource(id = R.string.leaving_setup_area),
                message = stringResource(R.string.leaving_setup_area_warning),
                leftButtonText = stringResource(id = R.string.stay_on_device),
                rightButtonText = stringResource(id = R.string.leave),
                onDismiss = { dialogVisible = false },
                onRightClick = {
                    dialogVisible = false
                    onBack()
                }
            )
        }
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(id = R.string.area_assignment),
                        startIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = onBack
                    )
                }
            ) { innerPadding ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(innerPadding)
                        .fillMaxSize()
                ) {

                    val (content, confirmButton) = createRefs()
                    val spacing16 = MainTheme.dimens.spacing16

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .constrainAs(content) {
                                top.linkTo(parent.top)
                            }
                    ) {
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(spacing16),
                            text = stringResource(id = R.string.what_area_settings)
                        )

                        // A row counts as selected by areaId alone, and its description is the
                        // name of hubFirmwareAreaId.
                        areas.forEach { area ->
                            PelneTroRadioItem(
                                title = area.first,
                                description = area.second.name,
                                isSelected = selectedArea.third == area.third,
                                onSelected = {
                                    selectedArea = area
                                    confirmButtonPressed = false
                                }
                            )
                        }
                    }

                    PelneTroButtonDock(
                        modifier = Modifier.constrainAs(confirmButton) {
                            bottom.linkTo(parent.bottom, spacing16)
                        }
                    ) {
                        // The confirm button only shows once a different area has been selected
                        if (!(confirmButtonPressed || selectedArea == initialArea)) {
                            // The hub's areas are replaced by a one-element list, so any other
                            // ids are dropped. For example, [a, b] becomes [selected].
                            PelneTroPrimaryButton(
                                text = stringResource(id = R.string.confirm),
                                onClick = {
                                    onHubChange(
                                        alarmHub.copy(
                                            areas = listOf(selectedArea.third)
                                        )
                                    )
                                    confirmButtonPressed = true
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    // System back is intercepted only while a changed, unconfirmed selection exists; otherwise it
    // is left to the default handling and onBack is not called from here.
    BackHandler(enabled = !(confirmButtonPressed || selectedArea == initialArea)) {
        dialogVisible = true
    }
}
