/*
 * Draws the success page's body from values and callbacks that the caller passes in. The only
 * state it reads and clears is the shouldDismiss flag. The content column sits at the top of a
 * full-size Box and the button dock is aligned to the Box's bottom, both inside the given padding.
 * Setting shouldDismiss to true from outside opens the leave question. Either dialog button sets
 * it back to false, and only the confirming one then calls onBackClick. PrimaryButtonContent wraps
 * a single continue button for a dock that needs one.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme

/**
 * The body of the entry-code success page: the icon, the subtitle and the text, with the continue
 * and help buttons. When the page is being closed (shouldDismiss) it asks first: confirming leaves
 * through onBackClick, cancelling keeps the page.
 */
@Composable
fun SuccessContent(
    paddingValues: PaddingValues,
    buttonText: String,
    onPrimaryClick: () -> Unit,
    bodyText: String,
    iconResId: Int,
    subtitle: String,
    confirmState: MutableState<Boolean>,
    onSecondaryClick: () -> Unit,
    onBackClick: () -> Unit,
    shouldDismiss: MutableState<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        Column(
            modifier = Modifier.padding(MainTheme.dimens.spacing16),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PelneTroIcon(modifier = Modifier.size(MainTheme.dimens.spacing64), integer = iconResId)
            PelneTroLabelLargeText(text = subtitle)
            PelneTroParagraphMediumText(text = bodyText)
        }
        // In a Box the dock does not push the column up, so a long text can run under the buttons.
        PelneTroDoubleButtonDock(
            modifier = Modifier.align(Alignment.BottomCenter),
            primaryButton = { PelneTroPrimaryButton(text = buttonText, onClick = onPrimaryClick) },
            secondaryButton = {
                PelneTroTertiaryButton(text = stringResource(R.string.complete_help_text), onClick = onSecondaryClick)
            }
        )
    }
    // The flag is cleared before onBackClick, so the dialog is gone even if the caller stays on
    // this page.
    if (shouldDismiss.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.set_a_code_to_protect_title),
            text = stringResource(R.string.set_a_code_to_protect_description),
            rightButtonText = stringResource(R.string.dialog_confirm_button_string),
            leftButtonText = stringResource(R.string.launches_dialog_cancel_button_string),
            onRightClick = {
                shouldDismiss.value = false
                onBackClick()
            },
            onLeftClick = { shouldDismiss.value = false }
        )
    }
}

/** The single continue button of the success page's dock. */
class PrimaryButtonContent(private val onPrimaryClick: () -> Unit) {
    /**
     * Hands onPrimaryClick on to ContinueButtonContent and draws its content.
     */
    @Composable
    fun drawPrimaryButton() {
        ContinueButtonContent(onPrimaryClick).content()
    }
}
