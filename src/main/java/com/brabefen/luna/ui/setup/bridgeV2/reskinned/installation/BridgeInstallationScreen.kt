/*
 * Renders the bridge installation step of device setup by joining two view models: the shared
 * setup view model supplies initialization, bridge type, image and help URLs and errors, and the
 * installation view model supplies the step's text and image resource, next step, permission state
 * and dialog flags. Once setup reports initialized, the image URL and bridge type are passed into
 * the installation model, which fills in the step content. The screen then shows a spinner or the
 * step content, and layers the error screen, the permission prompt and the quit dialog above it.
 * Each button logs an analytics event for the current step before it acts.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned.installation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.PermissionChecking
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.BridgeSetupReskinnedViewModel
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.SetupBridgeEventsHelper
import com.brabefen.luna.utils.Error
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun BridgeInstallationScreen(
    bridgeSetupViewModel: BridgeSetupReskinnedViewModel,
    model: BridgeInstallationViewModel = hiltViewModel(),
    onGetHelp: (String) -> Unit,
    onGoToKeyChain: () -> Unit,
    onQuit: () -> Unit,
    onGoToStep: (
        nextStep: String
    ) -> Unit
) {
    val bridgeSetupState = bridgeSetupViewModel.viewState.collectAsStateWithLifecycle()
    val installationState = model.viewState.collectAsStateWithLifecycle()
    // The effect is keyed on the initialized flag alone, so it runs again only when that flag
    // changes, and it initializes the installation model only when the flag is true; later changes
    // to imageUrl or bridgeType while initialized stays true do not reach the model.
    LaunchedEffect(bridgeSetupState.value.initialized) {
        if (bridgeSetupState.value.initialized) {
            model.initSetupResource(
                bridgeSetupState.value.imageUrl,
                bridgeSetupState.value.bridgeType
            )
        }
    }

    // Until the installation resource is set, the title falls back to the unknown-title string;
    // the same text is reused as the info message and as the analytics description.
    val pageTitle = stringResource(installationState.value.bridgeInstallationResource?.content ?: R.string.bridge_setup_installation_unknown_title)
    // Back presses are swallowed on this screen
    BackHandler {}
    // Both tracking events depend on a known bridge type; while bridgeType is null, TrackPage
    // receives null for each and has nothing to log.
    TrackPage(
        trackEventOnResume = bridgeSetupState.value.bridgeType?.let {
            SetupBridgeEventsHelper.getPageExposureEvent(
                currentStep = installationState.value.currentStep,
                bridgeType = it,
                description = pageTitle
            )
        },
        trackDurationEventOnStop = bridgeSetupState.value.bridgeType?.let {
            SetupBridgeEventsHelper.getPageDurationEvent(
                currentStep = installationState.value.currentStep,
                bridgeType = it
            )
        }
    ) {
    MainTheme {
        Surface {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The spinner shows until the setup view model reports initialized, so the step
                // content never renders before initSetupResource has been requested.
                if (!bridgeSetupState.value.initialized) {
                    PelneTroProgressSpinner(contentDescription = "")
                } else {
                    DynamicButtonInformationScreen(
                        title = stringResource(id = R.string.bridge_v2_unsupported_title),
                        content = {
                            ProductImage(
                                url = installationState.value.imageUrl,
                                imageRes = installationState.value.bridgeInstallationResource?.imageResource
                            )
                        },
                        infoMessage = pageTitle,
                        primaryButtonText = installationState.value.bridgeInstallationResource?.primaryButtonText?.let { stringResource(id = it) },
                        secondaryButtonText = installationState.value.bridgeInstallationResource?.secondaryButtonText?.let { stringResource(id = it) },
                        showSecondaryButton = installationState.value.bridgeInstallationResource?.secondaryButtonText != null,
                        onPrimaryButtonClick = {
                            bridgeSetupState.value.bridgeType?.let {
                                SetupBridgeEventsHelper.getPrimaryButtonClickedEvent(
                                    currentStep = installationState.value.currentStep,
                                    bridgeType = it
                                )?.let { event -> DeviceSetupAnalytic.log(event) }
                            }
                            if (installationState.value.needCheckPermission && !installationState.value.hasPermission) {
                                model.toggleShowPermissionRationale(true)
                            } else
                                onGoToStep(installationState.value.nextStep.name)
                        },
                        onClose = {
                            bridgeSetupState.value.bridgeType?.let {
                                SetupBridgeEventsHelper.getQuitButtonClickedEvent(
                                    currentStep = installationState.value.currentStep,
                                    bridgeType = it
                                )?.let { event -> DeviceSetupAnalytic.log(event) }
                            }
                            model.toggleShowQuitPopup(true)
                        },
                        onSecondaryButtonClick = {
                            bridgeSetupState.value.bridgeType?.let {
                                SetupBridgeEventsHelper.getTertiaryButtonClickedEvent(
                                    currentStep = installationState.value.currentStep,
                                    bridgeType = it
                                )?.let { event -> DeviceSetupAnalytic.log(event) }
                            }
                            onGetHelp(bridgeSetupState.value.getHelpUrl)
                        }
                    )
                }

                // The error screen is always composed and only its visible flag tracks whether the
                // setup view model holds an error; it is placed after the step content so it draws
                // on top of it inside the Box.
                ErrorScreen(
                    tertiaryButtonText = stringResource(id = R.string.has_been_paired_option),
                    showTertiaryButton = true,
                    description = stringResource(
                        id = bridgeSetupState.value.error?.defaultMessageId
                            ?: R.string.bridge_setup_installation_unknown_title
                    ),
                    visible = bridgeSetupState.value.error != null,
                    showPrimaryButton = true,
                    showBackButton = false,
                    showTopBar = false,
                    title = if (bridgeSetupState.value.error is Error.UnknownError) {
                        stringResource(id = R.string.header_connect_bridge)
                    } else {
                        stringResource(id = R.string.error_text_picture)
                    },
                    primaryButtonText = stringResource(id = R.string.close),
                    onPrimaryButtonClick = { model.toggleShowQuitPopup(true) },
                    showSecondaryButton = true,
                    secondaryButtonText = stringResource(id = if (bridgeSetupState.value.error is Error.UnknownError) R.string.done else R.string.try_again),
                    onSecondaryButtonClick = {
                        if (bridgeSetupState.value.error is Error.UnknownError) {
                            onGoToKeyChain()
                        } else {
                            bridgeSetupViewModel.getDeviceResource()
                        }
                    },
                    onTertiaryButton = { onGetHelp(bridgeSetupState.value.getHelpUrl) }
                )

                // The prompt appears only when permission is required, not yet granted and the
                // rationale flag is on; confirming reports the grant to the model, and dismissing
                // just clears the flag.
                if (!installationState.value.hasPermission && installationState.value.showPermissionRationale && installationState.value.needCheckPermission){
                    PermissionChecking(
                        permissionType = PermissionCheckingType.WifiScanning,
                        onConfirm = { model.onPermissionGranted() },
                        onDismiss = { model.toggleShowPermissionRationale(false) },
                    )
                }

                // Cancelling clears the quit flag and hides the dialog again, while quitting hands
                // control to the caller's onQuit without changing any state here.
                if (installationState.value.showQuitConfirmationDialog){
                    QuitConfirmationAlertDialog.Compose(
                        type = bridgeSetupState.value.quitSetupType,
                        onCancel = { model.toggleShowQuitPopup(false) },
                        onQuit = onQuit
                    )
                }
            }
        }
        }
    }
}
