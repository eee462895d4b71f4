/*
 * Renders the disconnect screen's body inside a ConstraintLayout scope supplied by the caller.
 * While the disconnecting flag is set, it shows only a full-size progress spinner. Otherwise it
 * shows a product image with a warning paragraph at the top and a two-button dock at the bottom.
 * After that branch, a confirmation alert dialog is composed whenever the confirmed flag is set,
 * whichever branch ran. All screen state lives in the MutableState objects passed in, so the class
 * holds none of its own and can be rebuilt on every composition.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens

/**
 * Must be given the scope of the same ConstraintLayout it is invoked in, because createRefs and
 * constrainAs are resolved against that scope.
 */
class ConstraintContent(
    private val scope: ConstraintLayoutScope,
    private val deviceType: AAEDeviceType,
    private val model: WADeviceSettingsViewModel,
    private val deviceId: String,
    private val deviceName: String,
    private val isDisconnectingState: MutableState<Boolean>,
    private val productImageUrlState: MutableState<String>,
    private val isConfirmedState: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke so callers can compose it with call syntax, as in
     * ConstraintContent(...)().
     */
    @Composable
    operator fun invoke() {
        with(scope) {
            if (isDisconnecting(isDisconnectingState)) {
                // Each branch creates only the references it constrains, and only one branch is
                // composed at a time, so the spinner reference never coexists with the column and
                // button references.
                val (spinner) = createRefs()
                PelneTroProgressSpinner(
                    modifier = Modifier.constrainAs(spinner) {
                        FillParentConstraints(this@constrainAs)
                    },
                    contentDescription =
                        if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                            // WINDOW_ACTUATOR_WA devices get the reset wording as the spinner's
                            // content description; any other device type takes the else branch and
                            // gets the plain disconnect wording.
                            stringResource(R.string.wa_settings_disconnectDeviceResetInProgress)
                        } else {
                            stringResource(R.string.wa_settings_disconnectDeviceInProgress)
                        },
                )
            } else {
                val (column, buttons) = createRefs()
                Column(
                    modifier =
                        Modifier.constrainAs(column) {
                            TopStartEndConstraints(this@constrainAs)
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // FillWidth scales the image to the column's width rather than its intrinsic
                    // size.
                    ProductImage(
                        imageUrl = productImageUrl(productImageUrlState),
                        contentScale = ContentScale.FillWidth,
                    )
                    PelneTroVerticalSpacer24()
                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(horizontal = dimens().spacing16),
                        text =
                            if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                                // Uses the same device-type split as the spinner, so the warning
                                // mentions a reset only for WINDOW_ACTUATOR_WA.
                                stringResource(R.string.wa_settings_disconnectDeviceWarningReset)
                            } else {
                                stringResource(R.string.wa_settings_disconnectDeviceWarning)
                            },
                    )
                }
                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(buttons) {
                        BottomStartEndConstraints(this@constrainAs)
                    },
                    primaryButton = {
                        PrimaryButtonContent(isConfirmedState).content()
                    },
                    secondaryButton = {
                        TertiaryButtonContent(model).content()
                    },
            )
            }
        }
        // Confirmation dialog shown before the device is disconnected
        if (isConfirmed(isConfirmedState)) {
            // Sits outside both with(scope) and the spinner/content branch, so it can appear while
            // the spinner is showing.
            PelneTroAlertDialog(
                heading = stringResource(R.string.wa_settings_disconnectDeviceDialogTitle),
            description = stringResource(R.string.wa_settings_disconnectDeviceDialogMessage),
            positiveButtonText = stringResource(R.string.alert_confirm),
            negativeButtonText = stringResource(R.string.alert_cancel),
            onPositiveButtonClick =
                remember(model, deviceType, deviceId, deviceName) {
                    // Keyed on model, deviceType, deviceId and deviceName, so the positive action
                    // object is rebuilt only when one of these changes and is reused across other
                    // recompositions.
                    ResetDeviceAction(model, deviceType, deviceId, deviceName, isConfirmedState)
                },
            onNegativeButtonClick =
                remember {
                    // Remembered with no keys, so one handler instance is kept for as long as this
                    // call site stays in composition.
                    HideDialogAction(isConfirmedState)
                },
        )
        }
    }
}
