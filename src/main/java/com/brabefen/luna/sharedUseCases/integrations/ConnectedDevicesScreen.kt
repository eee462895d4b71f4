/*
 * Shows the devices and users linked to an integration and lets the user disconnect it. Tapping
 * Disconnect opens a confirmation dialog, and confirming calls viewModel.deleteIntegration. The
 * screen then follows deleteIntegrationViewState: Processing shows a progress screen, Failure
 * shows an error screen, and Success is caught by a LaunchedEffect that resets the state and calls
 * onSuccessfulDisconnect. Any other state shows the device list with an optional banner on top.
 * Dialog flags are remembered locally, so they survive recomposition but are lost when the screen
 * leaves the composition.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R.string as Strings
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * showBanner only seeds the remembered banner state on first composition, so a later change to the
 * argument is ignored. deviceId and integrationId are used only to look up which integration to
 * delete. backgroundColor is an Int handed to Color(Int) for the banner.
 */
@Composable
fun ConnectedDevicesScreen(
    viewModel: SharedUseCasesViewModel,
    disconnectDevicesInstructions: String,
    disconnectDevicesDialogContent: String,
    backgroundColor: Int,
    showBanner: Boolean,
    onBackPressed: () -> Unit,
    onEdit: () -> Unit,    // handle navigation after edit was selected
    onSuccessfulDisconnect: () -> Unit, // handle navigation after integration is deleted
    connectedDevices: List<AAEDevice>,
    deviceId: String,
    integrationId: String? = null,
    connectedUsers: List<IntegrationUser>
) {
    // used to display the banner at the top of the screen
    val bannerVisibility = remember { mutableStateOf(showBanner) }

    // error dialog visibility
    val errorDialogVisibility = remember { mutableStateOf(false) }

    // alert dialog visibility
    val disconnectDialogVisibility = remember { mutableStateOf(false) }
    val processingDialogVisibility = remember { mutableStateOf(false) }
    val completionDialogVisibility = remember { mutableStateOf(false) }

    // collectAsState triggers a recomposition on every emission of the delete state, and both the
    // LaunchedEffect and the when block below branch on this single value.
    val deleteIntegrationResult by viewModel.deleteIntegrationViewState.collectAsState()

    // The effect restarts whenever the result changes. Resetting before navigating moves the state
    // off Success, so the rerun caused by the reset does not call onSuccessfulDisconnect a second
    // time.
    LaunchedEffect(deleteIntegrationResult){
        if (deleteIntegrationResult is ViewModelResult.Success) {
            viewModel.resetDeleteIntegrationsViewState()
            onSuccessfulDisconnect()
        }
    }

    // show the disconnect devices dialog
    if (disconnectDialogVisibility.value) {
        // The confirm handler hides the dialog and reads IntegrationsEventBus.events.value once as
        // a snapshot rather than subscribing to it. It then resolves the integration to delete
        // from deviceId, integrationId and that list. When no match is found, it passes an empty
        // string to deleteIntegration.
        PelneTroAlertDialog(
            title = stringResource(Strings.remove_integration),
            text = disconnectDevicesDialogContent,
            dismissButtonText = stringResource(Strings.generic_cancel),
            confirmButtonText = stringResource(Strings.disconnect_devices),
            onDismiss = { disconnectDialogVisibility.value = false },
            onConfirm = {
                disconnectDialogVisibility.value = false
                processingDialogVisibility.value = true

                val integrationList: List<IntegrationsDto> = IntegrationsEventBus.events.value
                val houseId = viewModel.houseId
                val integrationNameId = viewModel.getIntegrationIdFromDeviceId(
                    deviceId = deviceId,
                    integrationId = integrationId,
                    integrationList
                )

                viewModel.deleteIntegration(houseId, integrationNameId ?: "")
            }
        )
    }

    // error dialog
    if (errorDialogVisibility.value) {
        // The error screen's button opens this dialog. Confirming resets the delete state and
        // navigates back. Dismissing only hides the dialog, so the Failure screen stays
        // underneath.
        PelneTroAlertDialog(
            title = stringResource(Strings.integrations_error_deleting_title),
            text = disconnectDevicesDialogContent,
            dismissButtonText = stringResource(Strings.generic_cancel),
            confirmButtonText = stringResource(Strings.integrations_error_deleting_try_again_cta),
            onDismiss = { errorDialogVisibility.value = false },
            onConfirm = {
                completionDialogVisibility.value = false
                errorDialogVisibility.value = false

                viewModel.resetDeleteIntegrationsViewState()
                onBackPressed()
            }
        )
    }

    // Each recomposition renders exactly one of these three bodies. Success has no branch of its
    // own, so it falls into else and briefly draws the list until the LaunchedEffect navigates
    // away.
    when (deleteIntegrationResult) {

        // for when processing the request to delete the integration
        is ViewModelResult.Processing -> {
            // The third argument is passed positionally as false.
            ProgressScreen(
                title = stringResource(Strings.please_wait),
                message = stringResource(Strings.removing_location),
                false
            )
        }

        // for when the call to delete the integration fails
        is ViewModelResult.Failure -> {
            // The close icon resets the delete state, which returns this when to the else branch
            // and shows the device list again. The button leaves the state as Failure and only
            // opens the error dialog.
            ErrorScreen(
                title = stringResource(Strings.integrations_error_deleting_screen_title),
                message = stringResource(Strings.integrations_error_deleting_description),
                showCloseIcon = true,
                showSecondaryButton = false,
                showTertiaryButton = false,
                buttonText = stringResource(Strings.integrations_error_deleting_cta),
                onButtonClick = {
                    errorDialogVisibility.value = true
                },
                onClose = {
                    completionDialogVisibility.value = false

                    viewModel.resetDeleteIntegrationsViewState()
                }
            )
        }

        // default screen for connected devices
        else -> {
            MainTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The Box holds both the Scaffold and the banner. Because the banner is
                    // declared after the Scaffold, it is drawn over the top-start of the content.
                    Box(contentAlignment = Alignment.TopStart) {
                        Scaffold(
                            topBar = {
                                PelneTroTopBar(
                                    title = stringResource(id = Strings.manage_linked_devices),
                                    Icons.ARROW_LEFT.resId,
                                    onBackPressed = onBackPressed
                                )
                            },
                            bottomBar = {
                                // buttons to edit the devices or disconnect the integration
                                PelneTroDoubleButtonDock(
                                    button1 = {
                                        if (viewModel.getCameras().size > 1) {
                                            // The Edit button appears only when
                                            // viewModel.getCameras() returns more than one entry.
                                            // With zero or one camera the first dock slot is
                                            // empty, and the check runs again on every
                                            // recomposition of the bottom bar.
                                            PelneTroSecondaryButton(
                                                labelText = stringResource(id = Strings.edit),
                                                onClick = onEdit
                                            )
                                        }
                                    },
                                    button2 = {
                                        PelneTroTertiaryButton(
                                            text = stringResource(id = Strings.disconnect_devices),
                                            onClick = {
                                                disconnectDialogVisibility.value = true
                                            })
                                    }
                                )
                            }
                        ) { scaffoldPaddingValues ->
                            LazyColumn(modifier = Modifier.padding(scaffoldPaddingValues)) {

                                // add the first item and vertical padding
                                item {

                                    // The header spacing, the instruction text and the spacing
                                    // below it share one lazy item, so they always scroll as a
                                    // single block.
                                    PelneTroVerticalSpacer28()

                                    PelneTroParagraphMediumText(
                                        modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                                        text = disconnectDevicesInstructions,
                                    )

                                    PelneTroVerticalSpacer20()
                                }

                                // Removing duplicate ids before keying matters because LazyColumn
                                // requires unique keys. distinctBy keeps the first device seen for
                                // each id, so devices A(id 1), B(id 1) and C(id 2) render as A and
                                // C only.
                                items(
                                    items = connectedDevices.distinctBy {
                                        it.id
                                    },
                                    key = {
                                        it.id
                                    }
                                ) { device ->
                                    PelneTroListItem(
                                        title = device.name,
                                        trailingTitle = stringResource(id = Strings.connected)
                                    )
                                }

                                // display the connected users if there are any
                                if (connectedUsers.isNotEmpty()) {
                                    // header with vertical spacing
                                    item {
                                        // This header is added only when there is at least one
                                        // connected user. An empty list produces neither the
                                        // header nor any rows.
                                        PelneTroVerticalSpacer28()

                                        PelneTroParagraphMediumText(
                                            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                                            if (disconnectDevicesInstructions == stringResource(id = Strings.choose_integration_subtitle_light)) {
                                                Strings.connected_thermostats
                                            } else Strings.connected_locations,
                                        )

                                        PelneTroVerticalSpacer20()
                                    }

                                    // Users are keyed by id with no de-duplication. Their ids must
                                    // therefore be unique and must not clash with any device id in
                                    // the same LazyColumn.
                                    items(
                                        items = connectedUsers,
                                        key = {
                                            it.id
                                        }
                                    ){ user ->
                                        PelneTroListItem(
                                            title = user.name,
                                            trailingTitle = stringResource(id = Strings.connected)
                                        )
                                    }
                                }
                            }
                        }
                        // onDismissed writes the banner's boolean callback value straight back
                        // into the remembered visibility state. After a dismissal, the banner
                        // stays in whatever state the callback reported until the screen is
                        // composed again.
                        PelneTroPositiveBanner(
                            isVisible = bannerVisibility.value,
                            text = stringResource(id = Strings.connected),
                            color = Color(backgroundColor),
                            onDismissed = {
                                bannerVisibility.value = it
                            }
                        )
                    }
                }
            }
        }
    }

    // handle back press
    BackHandler {
        // System back calls the same callback as the top-bar arrow. This happens in every state,
        // including Processing and Failure, and the delete state is not reset first.
        onBackPressed()
    }
}
