/*
 * Builds the app's modal alert dialogs from three layers. BaseDialog opens a platform dialog and
 * centres its content within 80% of the screen width. PelneTroBaseDialog fills that with a rounded
 * card holding an optional icon, title and body, then a caller-supplied button slot.
 * PelneTroAlertDialog and PelneTroTripleButtonsAlertDialog fill that slot with one or two buttons
 * in a row, or three stacked buttons, each drawn by DialogButton.
 */
package com.pelnetro.design.composables.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelnetro.design.composables.PelneTroDialogActionText
import com.pelnetro.design.composables.PelneTroDialogContentText
import com.pelnetro.design.composables.PelneTroDialogHeaderText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer4
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Horizontal inner padding of every dialog button; its vertical padding is zero.
 */
private val ButtonHorizontalPadding = 18.dp
/**
 * Fixed gap between the last line of text and the buttons, present even when there is no title,
 * text or icon.
 */
private val FooterSpacerHeight = 44.dp

/**
 * Wraps arbitrary content in a dialog and centres it horizontally; dismissal by back press or
 * outside tap is governed by the given properties and reported through onDismissRequest.
 */
@Composable
fun BaseDialog(
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    ),
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    // With the default usePlatformDefaultWidth = false, the platform does not cap the dialog
    // width, so the Box padding below decides it.
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        // Side padding is a tenth of the screen width on each side: a 400dp-wide screen gives 400
        // × 0.2 / 2 = 40dp per side, leaving 320dp for the content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = (LocalConfiguration.current.screenWidthDp.times(0.2).div(2)).toFloat().dp,
                    vertical = 0.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

/**
 * Two-button alert that accepts many alternative parameter names, resolves each role to one value,
 * then delegates layout to PelneTroBaseDialog.
 */
@Composable
fun PelneTroAlertDialog(
    modifier: Modifier = Modifier,
    title: String? = null,
    text: String? = null,
    icon: Icons? = null,
    color: Color = MainTheme.colors.contentAccent,
    leftButtonText: String? = null,
    rightButtonText: String = "",
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    ),
    onLeftClick: (() -> Unit)? = null,
    onRightClick: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
    // The other names callers give the title, the text, the right (confirming) and left (dismissing) buttons and onDismissRequest.
    titleText: String? = null, dialogTitle: String? = null, header: String? = null, heading: String? = null,
    message: String? = null, description: String? = null, body: String? = null, subTitle: String? = null, topMessage: String? = null,
    descriptionText: String? = null, bodyText: String? = null,
    confirmButtonText: String? = null, confirmText: String? = null, positiveButtonText: String? = null, primaryButtonText: String? = null,
    confirmButtonTitle: String? = null, positiveText: String? = null, actionButtonMessage: String? = null, confirmLabel: String? = null,
    confirm: String? = null, confirmButton: String? = null, firstButtonText: String? = null,
    dismissButtonText: String? = null, negativeButtonText: String? = null, dismissText: String? = null, secondaryButtonText: String? = null,
    dismissButtonTitle: String? = null, negativeText: String? = null, dismissButtonMessage: String? = null, cancelLabel: String? = null,
    cancel: String? = null, buttonPrimaryText: String? = null, buttonSecondaryText: String? = null,
    onConfirm: (() -> Unit)? = null, onConfirmClicked: (() -> Unit)? = null, onPositiveAction: (() -> Unit)? = null,
    onConfirmClick: (() -> Unit)? = null, onPositive: (() -> Unit)? = null, firstButtonOnClick: (() -> Unit)? = null,
    onPositiveButtonClick: (() -> Unit)? = null, onActionButtonTap: (() -> Unit)? = null, confirmAction: (() -> Unit)? = null,
    onPositiveClick: (() -> Unit)? = null, onPrimaryButtonClick: (() -> Unit)? = null, onPrimaryButtonClicked: (() -> Unit)? = null,
    onConfirmRequest: (() -> Unit)? = null, onPrimaryClick: (() -> Unit)? = null,
    onNegativeButtonClick: (() -> Unit)? = null, onNegativeClick: (() -> Unit)? = null, dismissAction: (() -> Unit)? = null,
    onSecondaryButtonClick: (() -> Unit)? = null, onCancelClick: (() -> Unit)? = null, onSecondaryButtonClicked: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null, onDismissAction: (() -> Unit)? = null,
) {
    // The first non-null of these wins, so title takes precedence over its aliases; if all are
    // null, no title is shown.
    val title = title ?: titleText ?: dialogTitle ?: header ?: heading
    val text = text ?: message ?: description ?: body ?: subTitle ?: topMessage ?: descriptionText ?: bodyText
    // Unlike title and text, the aliases are checked before rightButtonText itself, which is used
    // only when every alias is null. The result is never null, because the chain ends in a
    // non-null parameter.
    val rightButtonText = confirmButtonText ?: confirmText ?: positiveButtonText ?: primaryButtonText ?: confirmButtonTitle
        ?: positiveText ?: actionButtonMessage ?: confirmLabel ?: confirm ?: confirmButton ?: firstButtonText ?: buttonPrimaryText ?: rightButtonText
    val leftButtonText = leftButtonText ?: dismissButtonText ?: negativeButtonText ?: dismissText ?: secondaryButtonText
        ?: dismissButtonTitle ?: negativeText ?: dismissButtonMessage ?: cancelLabel ?: cancel ?: buttonSecondaryText
    // As with the button text, any alias overrides onRightClick; onRightClick applies only when
    // none is given.
    val onRightClick = onConfirm ?: onConfirmClicked ?: onPositiveAction ?: onConfirmClick ?: onPositive ?: firstButtonOnClick
        ?: onPositiveButtonClick ?: onActionButtonTap ?: confirmAction ?: onPositiveClick ?: onPrimaryButtonClick
        ?: onPrimaryButtonClicked ?: onConfirmRequest ?: onPrimaryClick ?: onRightClick
    // Must be resolved before onLeftClick, because the left button's fallback is this resolved
    // value, aliases included.
    val onDismissRequest = onDismiss ?: onDismissAction ?: onDismissRequest
    // A left button with no click of its own dismisses.
    val onLeftClick = onLeftClick ?: onNegativeButtonClick ?: onNegativeClick ?: dismissAction ?: onSecondaryButtonClick
        ?: onCancelClick ?: onSecondaryButtonClicked ?: onDismissRequest
    PelneTroBaseDialog(
        modifier = modifier,
        title = title,
        text = text,
        icon = icon,
        properties = properties,
        onDismissRequest = onDismissRequest,
        buttons = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The left button appears only when some left-text name was given. A left click
                // handler alone does not make it appear.
                if (leftButtonText != null) {
                    DialogButton(
                        text = leftButtonText,
                        color = color,
                        onClick = onLeftClick
                    )
                }

                // The right button is always drawn. With Arrangement.End, both buttons sit at the
                // row's end, left before right.
                DialogButton(
                    text = rightButtonText,
                    color = color,
                    onClick = onRightClick
                )
            }
        }
    )
}

/**
 * Lays out the dialog card. It draws an optional icon, then the title and text, then the fixed
 * footer gap, then the buttons slot. Each of icon, title and text is skipped when null.
 */
@Composable
fun PelneTroBaseDialog(
    modifier: Modifier = Modifier,
    title: String?,
    text: String?,
    icon: Icons? = null,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    ),
    onDismissRequest: () -> Unit = {},
    buttons: @Composable () -> Unit
) {
    // The caller's modifier is applied before the clip and background, so any size it sets also
    // bounds the rounded card.
    BaseDialog(properties = properties, onDismissRequest = onDismissRequest, content = {
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(size = MainTheme.dimens.spacing4))
                .background(MainTheme.colors.backgroundPrimary)
                .padding(bottom = MainTheme.dimens.spacing8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Inner padding has no bottom value, so the footer spacer alone separates text from
            // buttons. The buttons are outside this padding and span the full card width.
            Column(
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing24,
                        top = MainTheme.dimens.spacing24,
                        end = MainTheme.dimens.spacing16
                    ),
                horizontalAlignment = if (icon == null) Alignment.Start else Alignment.CenterHorizontally
            ) {
                if (icon != null) {
                    PelneTroIcon(
                        modifier = Modifier.size(MainTheme.dimens.spacing24),
                        icon = icon
                    )
                    // Keeps a 16dp gap under the icon even if no title or text follows.
                    PelneTroVerticalSpacer16()
                }
                if (title != null) {
                    PelneTroDialogHeaderText(text = title)
                }
                // The gap is inserted only between two present blocks, so a lone title or lone
                // text gets no extra space.
                if (title != null && text != null) {
                    PelneTroVerticalSpacer16()
                }
                if (text != null) {
                    PelneTroDialogContentText(text = text)
                }
                Spacer(modifier = Modifier.height(FooterSpacerHeight))
            }
            buttons()
        }
    })
}

/**
 * Three-action variant: the buttons are stacked vertically and aligned to the end. The texts are
 * required, and every click handler defaults to doing nothing.
 */
@Composable
fun PelneTroTripleButtonsAlertDialog(
    modifier: Modifier = Modifier,
    title: String?,
    text: String?,
    icon: Icons? = null,
    topButtonText: String,
    midButtonText: String,
    botButtonText: String,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false
    ),
    onTopClick: () -> Unit = {},
    onMidClick: () -> Unit = {},
    onBotClick: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
) {
    PelneTroBaseDialog(
        modifier = modifier,
        title = title,
        text = text,
        icon = icon,
        properties = properties,
        onDismissRequest = onDismissRequest,
        buttons = {
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                // No color is passed, so these buttons always use DialogButton's default accent
                // color.
                DialogButton(text = topButtonText, onClick = onTopClick)
                // Only 4dp separates the stacked buttons, and no spacer follows the bottom button.
                PelneTroVerticalSpacer4()
                DialogButton(text = midButtonText, onClick = onMidClick)
                PelneTroVerticalSpacer4()
                DialogButton(text = botButtonText, onClick = onBotClick)
            }
        }
    )
}

/**
 * Shared button used by both alert variants. It draws a text button whose label is shown in upper
 * case with the given color.
 */
@Composable
private fun DialogButton(
    text: String,
    color: Color = MainTheme.colors.contentAccent,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = ButtonHorizontalPadding, vertical = 0.dp)
    ) {
        // The label is upper-cased at display time, so callers pass normal-case text.
        PelneTroDialogActionText(text = text.uppercase(), color = color)
    }
}
