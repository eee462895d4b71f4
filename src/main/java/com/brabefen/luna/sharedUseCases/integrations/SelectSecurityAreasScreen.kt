/*
 * Lets the user choose security areas to connect, then reports the chosen area ids through
 * onConnectClicked. SelectSecurityAreasScreen decides what to show from the area list and
 * connectResult: a no-areas error, a progress screen, a failure screen, or the selection content.
 * On success, an effect passes the returned integration id on. SelectSecurityAreasScreenContent
 * keeps the selection state itself. It works either as single choice with radio items or multi
 * choice with checkboxes, and sends ids only when Continue is pressed.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The dialog below and the back handler are composed on top of whichever branch the when block
 * selects.
 */
@Composable
fun SelectSecurityAreasScreen(
    singleSelection: Boolean,
    instructions: String,
    onBackPressed: () -> Unit,
    onConnectSuccess: (integrationId: String) -> Unit,
    allAreas: List<SecurityArea>,
    onConnectClicked: (List<String>) -> Unit,
    connectResult: ViewModelResult<IntegrationsDto>?,
    resetViewState: () -> Unit,
    showNoneOption: Boolean
) {
    // Set to true only by the failure screen's primary button; remember keeps it across
    // recompositions but not across configuration changes.
    val showErrorDialog = remember { mutableStateOf(false) }

    // The effect restarts whenever connectResult changes by equality, so each distinct Success
    // value calls onConnectSuccess once, while recompositions with an equal result do not call it
    // again.
    LaunchedEffect(connectResult) {
        if (connectResult is ViewModelResult.Success) {
            onConnectSuccess(connectResult.value.id)
        }
    }

    // The primary button only closes the dialog, leaving the failure screen in place. The
    // secondary button also resets the view state and then leaves through onBackPressed.
    if (showErrorDialog.value)
        PelneTroAlertDialog(primaryButtonText = stringResource(R.string.title_review),
            onPrimaryButtonClicked = { showErrorDialog.value = false },
            secondaryButtonText = stringResource(R.string.title_retry),
            onSecondaryButtonClicked = {
                showErrorDialog.value = false
                resetViewState()
                onBackPressed()
            },
            title = stringResource(R.string.error_secure_service_title),
            message = stringResource(R.string.title_exit_security_area_found_while_linking))

    // Branch order matters: an empty list without the None option shows the error even while a
    // connect is Processing or has failed. A null or Success result falls through to the selection
    // content.
    when {
        allAreas.isEmpty() && !showNoneOption -> {
            ErrorScreen(
                title = stringResource(R.string.title_failed_to_link_arlo_account),
                message = stringResource(R.string.title_no_areas_for_link),
                primaryButtonText = stringResource(R.string.btn_common_back),
                onPrimaryButtonClick = onBackPressed,
                onBackPressed = onBackPressed
            )
        }
        // Shown for as long as the caller holds a Processing result; the selection content is not
        // composed here, so its remembered state is dropped.
        connectResult is ViewModelResult.Processing -> {
            ProgressScreen(
                title = stringResource(R.string.title_please_wait),
                message = stringResource(R.string.title_linking_arlo_account)
            )
        }
        // On this screen the system back action calls resetViewState instead of onBackPressed,
        // while the primary button opens the dialog rather than navigating.
        connectResult is ViewModelResult.Failure -> {
            ErrorScreen(
                title = stringResource(R.string.title_failed_to_link_arlo_account),
                message = stringResource(R.string.title_failed_to_link_arlo_account_copy),
                primaryButtonText = stringResource(R.string.btn_common_back),
                onPrimaryButtonClick = { showErrorDialog.value = true },
                onBackPressed = resetViewState
            )
        }
        else -> {
            // No preselected areas are passed, so the multi-select list always starts empty here.
            SelectSecurityAreasScreenContent(
                securityAreas = allAreas,
                singleSelection = singleSelection,
                instructions = instructions,
                onBackPressed = onBackPressed,
                onConnectClicked = { areas -> onConnectClicked(areas) },
                showNoneOption = showNoneOption
            )
        }
    }

    // Registered on every branch, so the error and progress screens also get this handler calling
    // onBackPressed.
    BackHandler { onBackPressed() }
}

/**
 * preselectedAreas may be null; orEmpty and isNullOrEmpty treat null the same as an empty list.
 */
@Composable
fun SelectSecurityAreasScreenContent(
    securityAreas: List<SecurityArea>,
    preselectedAreas: List<SecurityArea>? = emptyList(),
    singleSelection: Boolean,
    instructions: String,
    onBackPressed: () -> Unit,
    onConnectClicked: (List<String>) -> Unit,
    showNoneOption: Boolean
) {
    // Keyed on securityAreas: an area list that is not equal to the previous one resets the
    // selection to the preselected ids, while an equal list keeps the user's choices.
    val selectedIds = remember(securityAreas) { mutableStateOf(preselectedAreas.orEmpty().map { it.areaId }) }

    // Defaults to the first preselected area, otherwise to the first available one
    val selectedAreaId = remember {
        // Remembered without a key, so unlike selectedIds this is not reset when securityAreas
        // changes and can keep an id that is no longer in the list.
        mutableStateOf(
            when {
                !preselectedAreas.isNullOrEmpty() -> preselectedAreas.first().areaId
                securityAreas.isNotEmpty() -> securityAreas.first().areaId
                else -> ""
            }
        )
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.title_security_areas),
                        navigationIcon = Icons.ARROW_LEFT.resId,
                        onNavigationClick = onBackPressed,
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // In multi mode at least one id must be selected. In single mode the
                        // button is always enabled, even with no areas, and sends a one-element
                        // list with the held id.
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.title_continue),
                            enabled = selectedIds.value.isNotEmpty() || singleSelection,
                            onClick = {
                                if (singleSelection)
                                    onConnectClicked(listOf(selectedAreaId.value))
                                else
                                    onConnectClicked(selectedIds.value)
                            })
                    }
                }) { contentPadding ->
                LazyColumn(modifier = Modifier.padding(contentPadding)) {
                    item {
                        PelneTroVerticalSpacer28()
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                            text = instructions
                        )
                        PelneTroVerticalSpacer20()
                    }

                    // The None option wins over both modes: only a fixed unchecked item with a
                    // no-op click is listed. No area rows appear, so Continue in multi mode is
                    // enabled only when areas were preselected.
                    if (showNoneOption) {
                        item {
                            PelneTroCheckboxItem(
                                title = stringResource(R.string.title_none),
                                checkBoxState = CheckboxState.UNCHECKED,
                                onClick = { }
                            )
                        }
                    } else if (singleSelection) {
                        // areaId is used as the lazy key, so ids must be unique within
                        // securityAreas; LazyColumn rejects duplicate keys.
                        items(
                            items = securityAreas,
                            key = { it.areaId }
                        ) { area ->
                            PelneTroRadioItem(
                                title = area.name,
                                description = area.hubFirmwareAreaId.areaName,
                                isSelected = selectedAreaId.value == area.areaId,
                                onSelected = { isChecked -> selectedAreaId.value = area.areaId }
                            )
                        }
                    } else {
                        // Checked state compares counts only. For example, 3 areas with 3 selected
                        // ids shows checked, and an empty area list with no selection also shows
                        // checked. The click receives the current state: unchecked selects every
                        // id, checked clears all.
                        item {
                            PelneTroCheckboxItem(
                                title = stringResource(R.string.luna_integrations_select_all),
                                checkBoxState = if (selectedIds.value.size == securityAreas.size) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                                onClick = { checkboxState ->
                                    if (checkboxState == CheckboxState.UNCHECKED)
                                        selectedIds.value = securityAreas.map { area -> area.areaId }
                                    if (checkboxState == CheckboxState.CHECKED)
                                        selectedIds.value = emptyList()
                                })
                        }

                        // Each click gets the row's current state. Checked removes the id, and
                        // unchecked appends it, which cannot duplicate it since it was absent. For
                        // example, [a] plus a tap on b gives [a, b].
                        items(
                            items = securityAreas,
                            key = { it.areaId }
                        ) { area ->
                            PelneTroCheckboxItem(
                                title = area.name,
                                description = area.hubFirmwareAreaId.areaName,
                                checkBoxState = if (selectedIds.value.contains(area.areaId)) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                                onClick = { checkboxState ->
                                    if (checkboxState == CheckboxState.CHECKED)
                                        selectedIds.value = selectedIds.value - area.areaId
                                    if (checkboxState == CheckboxState.UNCHECKED)
                                        selectedIds.value = selectedIds.value + area.areaId
                                })
                        }
                    }
                }
            }
        }
    }
}
