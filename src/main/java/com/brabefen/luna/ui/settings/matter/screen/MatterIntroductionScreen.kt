/*
 * Shows the Matter introduction step: a stateful wrapper reads the view model's product image URL,
 * asks it once for device resources, and hands its bridge checks to a stateless screen. The
 * stateless screen draws a top bar, the product image, body text and a disclaimer. Its continue
 * button runs the bridge checks in a fixed order and either opens one of three alert dialogs or
 * calls onContinue. Dialog visibility lives in remembered local state, so only the continue button
 * opens a dialog and only that dialog's own buttons close it. The checks are passed as functions,
 * so they are evaluated at click time rather than when the screen is composed.
 */
package com.brabefen.luna.ui.settings.matter.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * Binds the stateless screen to one MatterViewModel; the method references are bound to this
 * viewModel instance, so each click queries its current state.
 */
@Composable
fun MatterIntroductionScreen(
    viewModel: MatterViewModel,
    onContinue: () -> Unit,
    onNavigateToLockSettings: () -> Unit,
    onNavigateToBridgeSettings: () -> Unit,
    onBackPressed: () -> Unit
) {
    // Observe the product image URL
    val imageUrl by viewModel.productImageUrl.collectAsState()

    // Keying on Unit means a recomposition, such as one caused by a new imageUrl, does not restart
    // this effect; it runs again only if the composable leaves composition and is added back.
    LaunchedEffect(key1 = Unit) {
        // Request the device resources once when the screen is first shown
        viewModel.getDeviceResources()
    }

    // Setup the options for the stateless screen
    MatterIntroductionStatelessScreen(
        matterLogoImageUrl = imageUrl,
        shouldWarnToRemoveExternalBridge = viewModel::shouldWarnToRemoveExternalBridge,
        isMultiDeviceBridgeInUse = viewModel::isMultiDeviceBridgeInUse,
        shouldWarnToInstallInternalBridge = viewModel::shouldWarnToInstallInternalBridge,
        onContinue = onContinue,
        onNavigateToLockSettings = onNavigateToLockSettings,
        onNavigateToBridgeSettings = onNavigateToBridgeSettings,
        onBackPressed = onBackPressed
    )
}

/**
 * Takes plain values and lambdas instead of a view model, so previews can drive it directly; the
 * three Boolean defaults only set the starting visibility of each dialog.
 */
@Composable
fun MatterIntroductionStatelessScreen(
    matterLogoImageUrl: String,
    shouldWarnToRemoveExternalBridge: () -> Boolean,
    isMultiDeviceBridgeInUse: () -> Boolean,
    shouldWarnToInstallInternalBridge: () -> Boolean,
    onContinue: () -> Unit,
    onNavigateToLockSettings: () -> Unit,
    onNavigateToBridgeSettings: () -> Unit,
    onBackPressed: () -> Unit,
    showRemoveBridgeDialog: Boolean = false, // For preview
    showLockDialog: Boolean = false, // For preview
    showInstallBridgeDialog: Boolean = false //For preview
) {
    // remember keeps only the first value it is given, so a later change to showRemoveBridgeDialog
    // from the caller does not reopen or close the dialog; this state also survives recomposition
    // but is not saved across configuration changes.
    var removeBridgeDialogShown by remember { mutableStateOf(showRemoveBridgeDialog) }
    var lockDialogShown by remember { mutableStateOf(showLockDialog) }
    var installBridgeDialogShown by remember { mutableStateOf(showInstallBridgeDialog) }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        text = stringResource(R.string.matter_title),
                        navigationIcon = Icons.ARROW_LEFT.resId,
                        onNavigationClick = onBackPressed
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // The checks short-circuit in order: with the external-bridge warning true
                        // and a multi-device bridge in use, the lock dialog opens and the
                        // install-bridge check is never called; onContinue runs only when both
                        // warning checks return false.
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.matter_continue),
                            onClick = {
                                if (shouldWarnToRemoveExternalBridge.invoke()) {
                                    // Consulted only after the external-bridge warning returns
                                    // true; it decides which of the two dialogs that share the
                                    // same title and message is shown.
                                    if (isMultiDeviceBridgeInUse.invoke()) {
                                        lockDialogShown = true
                                    } else {
                                        removeBridgeDialogShown = true
                                    }
                                } else if (shouldWarnToInstallInternalBridge.invoke()) {
                                    installBridgeDialogShown = true
                                } else {
                                    onContinue.invoke()
                                }
                            }
                        )
                    }
                }) { scaffoldPadding ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(scaffoldPadding)
                        .fillMaxSize()
                ) {
                    val (mainContent, extraRef, disclaimerRef, imageRef) = createRefs()


                    ProductImage(
                        modifier = Modifier
                            .constrainAs(imageRef) {
                                top.linkTo(parent.top)
                            },
                        url = matterLogoImageUrl
                    )

                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(dimens().spacing16)
                            .constrainAs(mainContent) {
                                // Tying the body text to the image's bottom makes it move with the
                                // image's height, so the text shifts if the loaded image changes
                                // size.
                                top.linkTo(imageRef.bottom)
                            },
                        text = stringResource(R.string.matter_intro_text_body))

                    PelneTroParagraphSmallText(
                        modifier = Modifier
                            .padding(dimens().spacing16)
                            .constrainAs(disclaimerRef) {
                                // The disclaimer is anchored to the bottom of the padded area,
                                // above the button dock, independent of the image and body text.
                                bottom.linkTo(parent.bottom)
                            },
                        text = stringResource(R.string.disclaimer_text_copy)
                    )
                }
            }
        }
    }
    // The dialogs are composed after and outside the MainTheme block, so they take whatever theme
    // is in effect above this composable.
    if (removeBridgeDialogShown) {
        // Confirming closes the dialog before navigating to bridge settings; dismissing only
        // closes it and leaves the user on this screen without calling onContinue.
        PelneTroAlertDialog(
            title = stringResource(R.string.matter_device_share_single_alert_title),
            description = stringResource(R.string.matter_device_share_single_alert_message),
            confirmButtonText = stringResource(R.string.button_ok),
            dismissButtonText = stringResource(R.string.matter_remove_bridge_cta),
            onDismiss = { removeBridgeDialogShown = false },
            onConfirm = {
                removeBridgeDialogShown = false
                onNavigateToBridgeSettings.invoke()
            }
        )
    }
    // Shows the same title and message as the remove-bridge dialog, but confirming routes to lock
    // settings instead of bridge settings.
    if (lockDialogShown) {
        PelneTroAlertDialog(
            title = stringResource(R.string.matter_device_share_single_alert_title),
            description = stringResource(R.string.matter_device_share_single_alert_message),
            confirmButtonText = stringResource(R.string.button_ok),
            dismissButtonText = stringResource(R.string.matter_personal_identification_item),
            onDismiss = { lockDialogShown = false },
            onConfirm = {
                lockDialogShown = false
                onNavigateToLockSettings.invoke()
            }
        )
    }
    // Reached only when no external-bridge warning applies; confirming here also routes to lock
    // settings, and dismissing just closes the dialog.
    if (installBridgeDialogShown) {
        PelneTroAlertDialog(
            title = stringResource(R.string.move_to_matter_dialog_title),
            description = stringResource(R.string.move_to_matter_dialog_description),
            confirmButtonText = stringResource(R.string.button_ok),
            dismissButtonText = stringResource(R.string.matter_personal_identification_item),
            onDismiss = { installBridgeDialogShown = false },
            onConfirm = {
                installBridgeDialogShown = false
                onNavigateToLockSettings.invoke()
            }
        )
    }
}
