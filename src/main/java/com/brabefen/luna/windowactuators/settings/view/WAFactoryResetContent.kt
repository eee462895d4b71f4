/*
 * Lays out the factory reset screen as a Scaffold whose top bar and body come from two small
 * holder classes, both built from the MutableState objects the caller passes in.
 * factoryResetInProgress switches the body between a centred progress spinner and the normal
 * content: image, warning text and docked reset button. The top bar is given the same flag.
 * successShown and linkedLockShown each gate an alert dialog, and the dialog callbacks receive
 * these states and the model. Every flag is read during composition, so changing it from outside
 * recomposes the screen into the matching state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.navigation.NavController

import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens

/**
 * The factory reset page of device [deviceId]: the top bar's back arrow (ignored while the reset runs) over the
 * device's picture, the warning and the reset button with its dialogs.
 */
@Composable
fun factoryResetContent(
    controller: NavController,
    factoryResetInProgress: MutableState<Boolean>,
    actionEnabled: MutableState<Boolean>,
    model: WADeviceSettingsViewModel,
    deviceId: String,
    productImage: MutableState<String>,
    successShown: MutableState<Boolean>,
    linkedLockShown: MutableState<Boolean>,
) {
    // Both holders are recreated on each recomposition. They keep only the references passed in,
    // so all lasting state lives in the caller's MutableState values.
    Scaffold(
        topBar = { WAFactoryResetBackButton(controller, factoryResetInProgress, actionEnabled).BackButton() },
        content = { paddingValues ->
            WAFactoryResetContent(model, deviceId, factoryResetInProgress, productImage, successShown, linkedLockShown)
                .Content(paddingValues)
        },
    )
}

/**
 * Holds what the body needs. The three Boolean states choose what to draw, and productImage feeds
 * the picture. model and deviceId are passed only to the dialog actions.
 */
private class WAFactoryResetContent(
    private val model: WADeviceSettingsViewModel,
    private val deviceId: String,
    private val factoryResetInProgress: MutableState<Boolean>,
    private val productImage: MutableState<String>,
    private val successShown: MutableState<Boolean>,
    private val linkedLockShown: MutableState<Boolean>
) {
    @Composable
    fun Content(paddingValues: PaddingValues) {
        // The scaffold's padding keeps the layout clear of the top bar. fillMaxSize gives the
        // constraints below a full-screen parent to link to.
        ConstraintLayout(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
            if (factoryResetInProgress.value) {
                val spinnerRef = createRef()
                // Linking all four sides to the parent centres the spinner both ways. Nothing else
                // of the body is drawn while the reset runs, though the dialogs below still can
                // be.
                PelneTroProgressSpinner(
                    modifier = Modifier.constrainAs(spinnerRef) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    },
                    text = stringResource(R.string.wa32_resetDevice_progressIndicator_resetting)
                )
            } else {
                val (contentRef, resetButtonRef) = createRefs()
                Column(
                    modifier = Modifier.constrainAs(contentRef) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // Start and end links with fillToConstraints make the column exactly as
                        // wide as the parent.
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ProductImage(
                        imageUrl = productImage.value,
                        contentScale = ContentScale.FillWidth
                    )
                    PelneTroVerticalSpacer24()
                    // Only the text gets horizontal padding of spacing16 here; the image above is
                    // given none.
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(horizontal = dimens().spacing16),
                        text = stringResource(R.string.wa32_resetDevice_text_bodyText),
                    )
                }
                // The dock is pinned to the bottom and composed after the column, so where the two
                // overlap on a short screen the dock is drawn on top.
                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(resetButtonRef) {
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    }
                ) {
                    // The button receives only successShown, not the model. Only the confirm
                    // action below is given the model and deviceId.
                    ResetButtonContent(state = successShown).resetButtonContent()
                }
            }

            // Both dialog checks sit outside the if/else. Either dialog can therefore appear over
            // the spinner as well as over the normal content, and both can show at once.
            if (successShown.value) {
                PelneTroAlertDialog(
                    titleText = stringResource(R.string.get32_resetDeviceSuccess_alert_title),
                    bodyText = stringResource(R.string.get32_resetDeviceSuccess_alert_body),
                    leftButtonText = stringResource(R.string.common_cancel),
                    confirmButton = stringResource(R.string.common_confirm),
                    onDismissRequest = HideSuccessDialogAction(successShown),
                    onConfirmRequest = ConfirmFactoryResetAction(model, deviceId, successShown),
                )
            }
            // Only a confirm button is given. Confirming hides the dialog, then clears the
            // model's reset state.
            if (linkedLockShown.value) {
                PelneTroAlertDialog(
                    titleText = stringResource(R.string.wa_errorDialog_bleError_title),
                    bodyText = stringResource(R.string.wa_resetDeviceLinkedLock_alert_body),
                    confirmButton = stringResource(R.string.common_ok),
                    onConfirmRequest = DismissLinkedLockAction(model, linkedLockShown),
                )
            }
        }
    }
}
