/*
 * Shows the security areas linked to an integration and lets the user disconnect the integration
 * or switch to edit mode. The delete result picks what is drawn: Processing shows a progress
 * screen, Failure shows an error screen, and any other value, including null, shows the list with
 * a top bar, a button dock and a banner. Disconnecting goes through a confirmation dialog that
 * calls deleteIntegration. A later Success result resets the delete state and calls
 * onSuccessfulDisconnect. Dialog visibility is held in remembered local state, so it survives
 * recomposition but is lost when the screen leaves the composition.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * All texts come from the caller or string resources. bannerColor is an ARGB int turned into a
 * Compose Color, and result is the delete-integration state that decides which of the three
 * screens is composed.
 */
@Composable
fun ConnectedSecurityAreasScreen(
    instructions: String,
    disconnectDevicesDialogContent: String,
    bannerColor: Int,
    showBanner: Boolean,
    onNavigateBack: () -> Unit,
    onSuccessfulDisconnect: () -> Unit,
    showSecondaryButton: Boolean,
    connectedSecurityAreas: List<SecurityArea>,
    integration: IntegrationsDto?,
    setIsEditing: (Boolean) -> Unit,
    resetDeleteIntegrationViewState: () -> Unit,
    result: ViewModelResult<Int>?,
    deleteIntegration: (houseId: String, integrationId: String) -> Unit,
    resetCreateIntegrationViewState: () -> Unit,
) {

    /** Show Banner Visibility */
    val isBannerVisible = remember { mutableStateOf(showBanner) }

    /** Show Dialog */
    val isDisconnectDevicesDialogShown = remember { mutableStateOf(false) }
    // This is a separate flag from the failure dialog above. It is set only by the Disconnect
    // button and cleared by either button of its dialog.
    val showDisconnectConfirmDialog = remember { mutableStateOf(false) }

    // Keyed on result, so it runs once for each new result value rather than on every
    // recomposition. Only Success does anything, and the delete state is reset before
    // onSuccessfulDisconnect runs.
    LaunchedEffect(result) {
        if (result is ViewModelResult.Success) {
            resetDeleteIntegrationViewState()
            onSuccessfulDisconnect()
        }
    }

    // onConfirm closes the dialog before starting the delete. When integration is null, confirming
    // only closes the dialog and no delete is requested.
    if (showDisconnectConfirmDialog.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.disconnecting_integration_confirm_dialog_title),
            description = disconnectDevicesDialogContent,
            confirmButtonTitle = stringResource(R.string.disconnect),
            dismissButtonTitle = stringResource(R.string.cancel),
            onDismiss = { showDisconnectConfirmDialog.value = false },
            onConfirm = {
                showDisconnectConfirmDialog.value = false
                integration?.let {
                    // The house id and integration id come from the same IntegrationsDto, so the
                    // delete always targets the integration this screen was opened with.
                    deleteIntegration(
                        integration.houseId,
                        integration.id
                    )
                }
            }
        )
    }

    // Only the failure screen's Back button opens this dialog. Its confirm action closes it and
    // calls onNavigateBack, while dismiss only closes it.
    if (isDisconnectDevicesDialogShown.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.devices_disconnect_title),
            description = stringResource(R.string.devices_disconnect_info),
            confirmButtonTitle = stringResource(R.string.cancel),
            dismissButtonTitle = stringResource(R.string.get_help),
            onDismiss = { isDisconnectDevicesDialogShown.value = false },
            onConfirm = {
                isDisconnectDevicesDialogShown.value = false
                onNavigateBack()
            }
        )
    }

    // Processing and Failure replace the whole list screen, so the buttons and banner are not
    // composed while a delete runs or after it fails. The dialogs above are composed before this
    // when, so they can still appear over either screen.
    when (result) {
        is ViewModelResult.Processing -> {
            // With the back button hidden, the user cannot leave the progress screen while a
            // delete is running.
            ProgressScreen(
                title = stringResource(R.string.disconnecting_integration),
                subtitle = stringResource(R.string.integration_delete_devices_progress),
                showBackButton = false,
            )
        }
        is ViewModelResult.Failure -> {
            // Back opens the devices-disconnect dialog instead of leaving directly. The close icon
            // calls resetDeleteIntegrationViewState, which hands the state back to the view model.
            ErrorScreen(
                title = stringResource(R.string.failed_to_disconnect_devices),
                subtitle = stringResource(R.string.integration_delete_devices_failure),
                showCloseIcon = true,
                showSecondaryButton = false,
                primaryButtonText = stringResource(R.string.back),
                onPrimaryButtonClick = { isDisconnectDevicesDialogShown.value = true },
                showTertiaryButton = false,
                onClose = resetDeleteIntegrationViewState
            )
        }
        else -> {
            // This is the normal branch, reached for null, Success or any other result. On Success
            // it is composed briefly, until the effect above navigates away.
            MainTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The Box stacks the banner on top of the Scaffold, so the banner overlays the
                    // content instead of taking up layout space.
                    Box {
                        Scaffold(
                            topBar = {
                                PelneTroTopBar(
                                    title = stringResource(R.string.connected_security_areas),
                                    icon = Icons.ARROW_LEFT.resId,
                                    onNavigationIconPress = onNavigateBack
                                )
                            },
                            bottomBar = {
                                PelneTroDoubleButtonDock(
                                    secondaryButton = {
                                        if (showSecondaryButton) {
                                            // The Edit button is composed only when
                                            // showSecondaryButton is true. Its click is the only
                                            // place this screen calls setIsEditing(true).
                                            PelneTroSecondaryButton(
                                                text = stringResource(R.string.edit),
                                                onClick = { setIsEditing(true) },
                                            )
                                        }
                                    },
                                    primaryButton = {
                                        PelneTroTertiaryButton(
                                            text = stringResource(R.string.disconnect),
                                            onClick = {
                                                showDisconnectConfirmDialog.value =
                                                    true
                                            }
                                        )
                                    }
                                )
                            }
                        ) { paddingValues ->
                            LazyColumn(
                                modifier = Modifier.padding(
                                    paddingValues = paddingValues
                                )
                            ) {
                                // The instructions sit in a header item, so they scroll together
                                // with the area rows.
                                item {
                                    PelneTroVerticalSpacer28()

                                    PelneTroParagraphMediumText(
                                        modifier = Modifier
                                            .padding(
                                                horizontal = MainTheme.dimens.spacing16
                                            ),

                                        text = instructions
                                    )

                                    PelneTroVerticalSpacer20()
                                }
                                // Each row is keyed by areaId. Every areaId in
                                // connectedSecurityAreas must be unique, because LazyColumn throws
                                // on duplicate keys. Stable keys keep row state tied to the right
                                // area when the list changes.
                                items(
                                    items = connectedSecurityAreas,
                                    key = { area -> area.areaId }
                                ) { item: SecurityArea ->
                                    PelneTroListItem(
                                        title = item.name,
                                        subtitle = item.hubFirmwareAreaId.areaName,
                                        trailingTitle = stringResource(R.string.connected),
                                    )
                                }
                            }

                        }

                        // Visibility comes straight from the showBanner parameter. On dismiss, the
                        // reported visibility is stored and the create-integration state is reset.
                        PelneTroPositiveBanner(
                            title = stringResource(R.string.connected),
                            show = showBanner,
                            color = Color(bannerColor),
                            dismissible = true,
                            onDismiss = { visible ->
                                isBannerVisible.value = visible
                                resetCreateIntegrationViewState()
                            }
                        )

                    }
                }
            }
        }
    }
}
