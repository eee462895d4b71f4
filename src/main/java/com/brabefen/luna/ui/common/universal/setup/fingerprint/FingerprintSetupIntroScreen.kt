/*
 * Draws one fingerprint intro page that serves two sets of parameters. One set is the generic
 * title, message and button parameters. The other is the registration entry screen's headline,
 * footerText, primaryButtonText and onPrimaryButtonClicked, which win whenever they are non-null.
 * The secondary button is picked from canReturn, canSkip and secondaryButtonTitle, and whether
 * there is one decides between a double and a single button dock. A ConstraintLayout places the
 * content column and the dock through constraint objects. The skip dialog and the spinner are
 * composed after it and are driven only by flags the caller passes.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens

/**
 * The fingerprint intro page: a heading over the product image, a text, and a dock with the
 * primary button and, when one is given, a second one. An alert (the skip question) and a
 * progress spinner show over it while asked for.
 */
@Composable
fun FingerprintSetupIntroScreen(
    modifier: Modifier = Modifier,
    title: String = "",
    showImage: Boolean = true,
    message: String = "",
    isLoading: Boolean = false,
    loadingMessage: String? = null,
    primaryButtonTitle: String = "",
    onPrimaryButtonClick: () -> Unit = {},
    secondaryButtonTitle: String? = null,
    onSecondaryButtonClick: () -> Unit = {},
    // The names the registration entry screen gives the parts above, its skip and return choices
    // and its skip question.
    headline: String? = null,
    primaryButtonText: String? = null,
    canReturn: Boolean = false,
    canSkip: Boolean = false,
    hasSecondDevice: Boolean = false,
    footerText: String? = null,
    productImageUrl: String? = null,
    onPrimaryButtonClicked: (() -> Unit)? = null,
    onSetupClicked: () -> Unit = {},
    onSkipClicked: () -> Unit = {},
    onReturnClicked: () -> Unit = {},
    skipDialogVisible: Boolean = false,
    skipDialogTitle: String = "",
    skipDialogMessageText: String = "",
    skipDialogConfirmClicked: () -> Unit = {},
    skipDialogCancelClicked: () -> Unit = {},
) {
    // These shadow the parameters: a non-null registration value replaces the generic one. A
    // headline "A" with title "B" shows "A", and a null headline falls back to "B".
    val title = headline ?: title
    val message = footerText ?: message
    val primaryText = primaryButtonText ?: primaryButtonTitle
    val onPrimaryClick = onPrimaryButtonClicked ?: onPrimaryButtonClick
    // A fingerprint-only invitation returns to registration; otherwise a device without a second
    // one may skip the fingerprint.
    val secondaryText = when {
        // canReturn is checked first, so with both canReturn and canSkip set the page offers
        // return, not skip.
        canReturn -> stringResource(R.string.Fgp_Setup_Intro_Register_Button)
        canSkip -> stringResource(R.string.skip_button)
        else -> secondaryButtonTitle
    }
    // The callback is chosen in the same order as the label, so each label keeps its own callback.
    val onSecondaryClick = when {
        canReturn -> onReturnClicked
        canSkip -> onSkipClicked
        else -> onSecondaryButtonClick
    }

    // The given modifier is extended with fillMaxSize, so the layout takes the whole space it is
    // offered.
    ConstraintLayout(modifier = modifier.fillMaxSize()) {
        val (contentRef, dockRef) = createRefs()

        Column(
            modifier = Modifier.constrainAs(contentRef, ContentConstraint::constrain),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FingerprintSetupHeader(title = title, showIcon = showImage, productImageUrl = productImageUrl)
            PelneTroVerticalSpacer16()
            PelneTroParagraphMediumText(
                text = message,
                modifier = Modifier
                    .padding(start = dimens().spacing16, end = dimens().spacing16)
                    .align(Alignment.CenterHorizontally)
            )
        }

        // secondaryText is null only when neither flag is set and secondaryButtonTitle is null.
        // The single dock then shows just the primary button.
        if (secondaryText != null) {
            PelneTroDoubleButtonDock(
                modifier = Modifier.constrainAs(dockRef, DoubleButtonDockConstraint::constrain),
                primaryButtonContent = { DoublePrimaryButtonContent(primaryText, onPrimaryClick).Content() },
                secondaryButtonContent = { DoubleTertiaryButtonContent(secondaryText, onSecondaryClick).Content() }
            )
        } else {
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dockRef, SingleButtonDockConstraint::constrain),
                primaryButtonContent = { SinglePrimaryButtonContent(primaryText, onPrimaryClick).Content() }
            )
        }
    }

    // The dialog stays while skipDialogVisible is true. Its buttons only call the caller's
    // callbacks, so hiding it is up to the caller.
    if (skipDialogVisible) {
        PelneTroAlertDialog(
            title = skipDialogTitle,
            text = skipDialogMessageText,
            rightButtonText = stringResource(R.string.alert_confirm),
            leftButtonText = stringResource(R.string.alert_cancel),
            onRightClick = skipDialogConfirmClicked,
            onLeftClick = skipDialogCancelClicked
        )
    }

    // Without a loadingMessage the spinner shows the generic wait text.
    if (isLoading) {
        PelneTroProgressSpinnerModal(loadingMessage ?: stringResource(R.string.wait))
    }
}

/**
 * The page's heading, with the product image under it when asked for.
 */
@Composable
internal fun FingerprintSetupHeader(title: String, showIcon: Boolean, productImageUrl: String? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PelneTroHeaderSmallText(
            text = title,
            modifier = Modifier.padding(dimens().spacing16)
        )
        // With showIcon false the header is the title alone, and productImageUrl goes unused.
        if (showIcon) {
            ProductImage(imageUrl = productImageUrl)
        }
    }
}
