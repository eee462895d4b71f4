/*
 * Shows a modal alert in a Compose Dialog as a rounded card with an optional icon, title, plain or
 * annotated text, caller content and up to three buttons. The main overload first folds its many
 * alternative parameter names into one value each, taking the first non-null in a fixed order. It
 * then lays everything out from those resolved values only. Loading state and the cancelable flag
 * are applied during that resolution, so the layout code checks neither, except for the tertiary
 * click. The second overload maps a positive/negative button API onto the first, passing its text
 * either as plain text or as a one-line marquee composable.
 */
package com.pelnetro.design.composables.alerts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer4
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.FontStyles
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Side length of the square icon drawn above the title, applied through Modifier.size.
 */
val ICONS_SIZE: Dp = 56.dp

/**
 * Every text, label and click has several accepted names, each resolved by an elvis chain at the
 * top of the body. When a caller passes more than one alias, the one earlier in the chain wins and
 * the rest are ignored. A null text draws nothing, and a button appears only when its label
 * resolves to non-null.
 */
@Composable
fun PelneTroAlert(
    modifier: Modifier = Modifier,
    title: String? = null,
    text: String? = null,
    content: @Composable (ColumnScope.() -> Unit)? = null,
    annotatedText: AnnotatedString? = null,
    icon: Icons? = null,
    horizontalButtons: Boolean = true,
    secondaryText: String? = null,
    primaryText: String? = null,
    tertiaryText: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
    onPrimaryClick: () -> Unit = { },
    onTertiaryClick: () -> Unit = { },
    onDismiss: () -> Unit = { },
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    // The other names callers give the title, the text, the two buttons' labels and clicks, the icon and onDismiss.
    header: String? = null, infoText: String? = null, message: String? = null, description: String? = null, body: String? = null,
    leadingIcon: Icons? = null, iconResId: Icons? = null,
    confirmButtonText: String? = null, positiveBtnText: String? = null, confirmText: String? = null, primaryAction: String? = null,
    positiveText: String? = null, primaryActionLabel: String? = null, actionText: String? = null, primaryButtonText: String? = null,
    positiveButtonText: String? = null, confirmBtnTitle: String? = null, buttonLabel: String? = null,
    cancelText: String? = null, dismissButtonText: String? = null, secondaryBtnText: String? = null, negativeBtnText: String? = null,
    secondaryButtonText: String? = null, dismissButtonTitle: String? = null, dismissText: String? = null, secondaryActionText: String? = null,
    negativeText: String? = null,
    onConfirm: (() -> Unit)? = null, onConfirmClick: (() -> Unit)? = null, onPositiveBtnClickListener: (() -> Unit)? = null,
    onConfirmClicked: (() -> Unit)? = null, onConfirmAction: (() -> Unit)? = null, onPrimaryButtonClick: (() -> Unit)? = null,
    onConfirmButtonClick: (() -> Unit)? = null, onPositiveClick: (() -> Unit)? = null, onClickAction: (() -> Unit)? = null,
    positiveAction: (() -> Unit)? = null, onButtonPress: (() -> Unit)? = null, onPrimaryActionClick: (() -> Unit)? = null,
    onSecondaryBtnClickListener: (() -> Unit)? = null, onDismissClicked: (() -> Unit)? = null, onDismissAction: (() -> Unit)? = null,
    onSecondaryButtonClick: (() -> Unit)? = null, onSecondaryClickAction: (() -> Unit)? = null, onDismissClick: (() -> Unit)? = null,
    negativeAction: (() -> Unit)? = null, onNegativeClick: (() -> Unit)? = null, onDismissRequest: (() -> Unit)? = null, isCancelable: Boolean? = null,
    contents: @Composable (ColumnScope.() -> Unit)? = null,
    // While loading, the buttons are shown but do nothing.
    isLoading: Boolean = false,
) {
    // These local vals shadow the parameters of the same name, so all later code sees only the
    // resolved values; content is preferred over contents.
    val content = content ?: contents
    val title = title ?: header ?: infoText
    val text = text ?: message ?: description ?: body
    val icon = icon ?: leadingIcon ?: iconResId
    // The first non-null label in this order wins: with primaryText null, confirmText = "OK" and
    // buttonLabel = "Go", the primary button reads "OK".
    val primaryText = primaryText ?: confirmButtonText ?: positiveBtnText ?: confirmText ?: primaryAction ?: positiveText
        ?: primaryActionLabel ?: actionText ?: primaryButtonText ?: positiveButtonText ?: confirmBtnTitle ?: buttonLabel
    val secondaryText = secondaryText ?: cancelText ?: dismissButtonText ?: secondaryBtnText ?: negativeBtnText
        ?: secondaryButtonText ?: dismissButtonTitle ?: dismissText ?: secondaryActionText ?: negativeText
    // Here the aliases come before onPrimaryClick, which is used only when all of them are null,
    // so passing both onConfirm and onPrimaryClick runs onConfirm. While loading, the click
    // becomes an empty lambda whatever was passed.
    val onPrimaryClick: () -> Unit = if (isLoading) ({}) else onConfirm ?: onConfirmClick ?: onPositiveBtnClickListener ?: onConfirmClicked ?: onConfirmAction
        ?: onPrimaryButtonClick ?: onConfirmButtonClick ?: onPositiveClick ?: onClickAction ?: positiveAction ?: onButtonPress ?: onPrimaryActionClick ?: onPrimaryClick
    // onDismissRequest overrides onDismiss; the resolved value is both the dialog's dismiss
    // callback and the last fallback of the secondary click chain below.
    val onDismiss = onDismissRequest ?: onDismiss
    // A second button with no click of its own dismisses.
    val onSecondaryClick: () -> Unit = if (isLoading) ({}) else onSecondaryClick ?: onSecondaryBtnClickListener ?: onDismissClicked ?: onDismissAction
        ?: onSecondaryButtonClick ?: onSecondaryClickAction ?: onDismissClick ?: negativeAction ?: onNegativeClick ?: onDismiss
    // A non-null isCancelable sets both flags at once: isCancelable = false turns off back-press
    // and outside-tap dismissal even if those were passed as true, while null keeps the two
    // separate flags.
    val dismissOnBackPress = isCancelable ?: dismissOnBackPress
    val dismissOnClickOutside = isCancelable ?: dismissOnClickOutside
    // The dialog's own dismiss callback is not replaced while loading, so a back press or outside
    // tap still calls onDismiss whenever the flags allow it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        // The caller's modifier is the base of this chain. Clip comes before background so the
        // fill takes the rounded corners, and the padding comes after, so it lies inside the
        // filled card.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(MainTheme.dimens.spacing24))
                .background(MainTheme.colors.backgroundPrimary)
                .padding(top = MainTheme.dimens.spacing28, bottom = MainTheme.dimens.spacing24),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Everything above the buttons is centered horizontally within 16-unit side insets,
            // separate from the button area's own padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon and its 24 spacer appear together, so no gap is left when there is no
                // icon.
                icon?.let {
                    PelneTroIcon(
                        modifier = Modifier.size(ICONS_SIZE),
                        icon = it,
                    )
                    PelneTroVerticalSpacer24()
                }
                title?.let { PelneTroHeaderSmallText(text = it, textAlign = TextAlign.Center) }
                // This 4 spacer is emitted even with no title, so the small gap above the text
                // stays either way.
                PelneTroVerticalSpacer4()
                // Both text views get 4 padding on every side, which adds to the spacers around
                // them.
                text?.let { PelneTroParagraphMediumText(text = text, textAlign = TextAlign.Center, modifier = Modifier.padding(MainTheme.dimens.spacing4)) }
                // annotatedText is drawn in addition to text, not instead of it; with both set,
                // the plain text comes first. Its style is paragraphMedium forced to normal
                // weight.
                annotatedText?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(MainTheme.dimens.spacing4),
                        style = FontStyles.paragraphMedium.copy(
                            fontWeight = FontWeight.Normal
                        ),
                        textAlign = TextAlign.Center
                    )
                }
                // Content runs with this inner column as its receiver, so its children inherit the
                // centered alignment and the 16 side insets.
                content?.invoke(this)
                // This 20 spacer always separates the body from the buttons, even when no button
                // label is set.
                PelneTroVerticalSpacer20()
            }
            // The tertiary label and click are used only in the vertical layout; the horizontal
            // row has no tertiary button.
            if (horizontalButtons) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = MainTheme.dimens.spacing8,
                            end = MainTheme.dimens.spacing8
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button takes weight 1, so two buttons split the width equally and a
                    // lone one fills it. The 8 row padding plus 8 button padding puts 16 between
                    // each edge and a button, and 16 between the two buttons.
                    secondaryText?.let {
                        PelneTroSecondaryButton(
                            modifier = Modifier
                                .weight(
                                    weight = 1f,
                                )
                                .padding(
                                    start = MainTheme.dimens.spacing8,
                                    end = MainTheme.dimens.spacing8,
                                ),
                            text = it,
                            onClick = onSecondaryClick
                        )
                    }
                    // Being added after the secondary button, the primary button sits on the
                    // right.
                    primaryText?.let {
                        PelneTroPrimaryButton(
                            modifier = Modifier
                                .weight(
                                    weight = 1f,
                                )
                                .padding(
                                    start = MainTheme.dimens.spacing8,
                                    end = MainTheme.dimens.spacing8,
                                ),
                            text = it,
                            onClick = onPrimaryClick
                        )
                    }
                }
            } else {
                // Buttons stack top to bottom as primary, secondary, tertiary, each separated by
                // an 8 spacer.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Secondary and tertiary buttons are only shown together with a primary button
                    primaryText?.let {
                        // With no modifier passed here, the button keeps its own default width
                        // rather than a weighted share.
                        PelneTroPrimaryButton(text = it, onClick = onPrimaryClick)
                        // A secondary button gets its 8 spacer only when its label is set, so no
                        // extra gap appears without it.
                        secondaryText?.let {
                            PelneTroVerticalSpacer8()
                            PelneTroSecondaryButton(text = it, onClick = onSecondaryClick)

                        }
                        // This spacer follows the primary (and any secondary) button even when
                        // there is no tertiary label, adding 8 at the bottom.
                        PelneTroVerticalSpacer8()
                        tertiaryText?.let {
                            PelneTroTertiaryButton(
                                text = it,
                                onClick = if (isLoading) ({}) else onTertiaryClick
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The alert with its text given as content and its buttons as positive and negative; a marquee text runs on
 * one scrolling line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PelneTroAlert(
    title: String? = null,
    content: String?,
    mainIcon: Icons? = null,
    isTextMarquee: Boolean = false,
    positiveBtnText: String? = null,
    negativeBtnText: String? = null,
    onPositiveBtnClick: () -> Unit = { },
    onNegativeBtnClick: () -> Unit = { },
    onDismiss: () -> Unit = { },
) = PelneTroAlert(
    title = title,
    text = content.takeUnless { isTextMarquee },
    content = if (isTextMarquee && content != null) {
        { PelneTroParagraphMediumText(modifier = Modifier.basicMarquee(), text = content, maxLines = 1) }
    } else null,
    icon = mainIcon,
    primaryText = positiveBtnText,
    secondaryText = negativeBtnText,
    onPrimaryClick = onPositiveBtnClick,
    onSecondaryClick = onNegativeBtnClick,
    onDismiss = onDismiss,
)
