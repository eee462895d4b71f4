/*
 * Shows the success screen after an entry code is created: a product image, a "done" title row
 * with detail text, a message and a bottom button dock, with an optional Wi-Fi alert drawn over
 * it. The caller owns two MutableState flags. doubleButtonState chooses between a continue/help
 * double dock and a single primary dock, and showAlertState decides whether the alert is shown.
 * Since SuccessContent reads both values, changing either from outside recomposes the screen. The
 * back button is consumed so the screen only leaves through its callbacks.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme

/**
 * Every input is fixed at construction, and only the two MutableState values can change
 * afterwards, so a new image, text or callback needs a new instance.
 */
class CreateEntryCodeSuccessScreenContent(
    private val serialNumber: String,
    private val onAlertConfirm: () -> Unit,
    private val imageUrl: String,
    private val messageResId: Int,
    private val detailText: String,
    private val doubleButtonState: MutableState<Boolean>,
    private val onPrimaryClick: () -> Unit,
    private val onHelpClick: () -> Unit,
    private val showAlertState: MutableState<Boolean>
) {

    @Composable
    fun SuccessContent(contentPadding: PaddingValues) {
        ConstraintLayout(
            modifier = Modifier
                .padding(contentPadding)
                .fillMaxHeight()
        ) {
            // continueButton is attached in both dock branches below, but only one branch runs, so
            // exactly one composable uses that reference.
            val (message, title, continueButton, image) = createRefs()

            ProductImage(
                modifier = Modifier.constrainAs(image) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
                imageUrl = imageUrl
            )

            // The padding comes before constrainAs, so the title is inset 16 spacing units from
            // the image's start edge it is linked to.
            Row(
                modifier = Modifier.padding(start = MainTheme.dimens.spacing16).constrainAs(title) {
                    top.linkTo(image.bottom)
                    start.linkTo(image.start)
                },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                PelneTroLabelLargeText(text = stringResource(id = R.string.navigation_done))
                PelneTroLabelLargeText(text = detailText)
            }

            // Only the top is linked, to the title's bottom, so the message always sits below the
            // title row.
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(MainTheme.dimens.spacing16).constrainAs(message) {
                    top.linkTo(title.bottom)
                },
                text = stringResource(id = messageResId)
            )

            // When true, continue and help are shown side by side. When false, a single primary
            // button appears, and onHelpClick is never offered.
            if (doubleButtonState.value) {
                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(continueButton) {
                        bottom.linkTo(parent.bottom)
                    },
                    primaryButtonContent = {
                        ContinueButtonContent(onPrimaryClick).content()
                    },
                    secondaryButtonContent = {
                        HelpButtonContent(onHelpClick).content()
                    }
                )
            }
            else {
                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(continueButton) {
                        bottom.linkTo(parent.bottom)
                    },
                    primaryButtonContent = {
                        PrimaryButtonContent(onPrimaryClick).drawPrimaryButton()
                    }
                )
            }
        }

        // The alert is drawn after the ConstraintLayout, so it is layered above the screen content
        // rather than placed by the constraints.
        if (showAlertState.value) {
            // Serials that SerialNumberCollectorUtil.isPandoraKeypad accepts get a modal dialog.
            // All others get a PelneTroAlert with the same strings and the same confirm callback.
            if (SerialNumberCollectorUtil.isPandoraKeypad(serialNumber)) {
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.entry_code_wi_fi_alert_title),
                    body = stringResource(R.string.entry_code_wi_fi_alert_message),
                    rightButtonText = stringResource(id = R.string.wi_fi_alert_primary),
                    leftButtonText = stringResource(id = R.string.wi_fi_alert_secondary),
                    onPositiveClick = onAlertConfirm,
                    onNegativeClick = { dismissDialog(showAlertState) })
            } else {
                    PelneTroAlert(
                    title = stringResource(id = R.string.entry_code_wi_fi_alert_title),
                    description = stringResource(R.string.entry_code_wi_fi_alert_message),
                    primaryText = stringResource(id = R.string.wi_fi_alert_primary),
                    secondaryText = stringResource(id = R.string.wi_fi_alert_secondary),
                    onConfirmClick = onAlertConfirm,
                    onSecondaryClick = { dismissAlert(showAlertState) }
                )
            }
        }

        // This stays enabled as long as the content is composed and runs a no-op, so system back
        // does nothing here.
        BackHandler {
            ignoreBack()
        }
    }

    /**
     * The empty body is what makes the BackHandler swallow back presses.
     */
    private fun ignoreBack() {
        // do nothing
    }

    /**
     * Setting the shared flag to false hides the alert on the next recomposition, and the caller
     * sees the same change.
     */
    private fun dismissAlert(showAlert: MutableState<Boolean>) {
        showAlert.value = false
    }



    /**
     * This has the same effect as dismissAlert, but is wired to the dialog's negative button.
     */
    private fun dismissDialog(showAlert: MutableState<Boolean>) {
        showAlert.value = false
    }
}
