/*
 * Renders the introductory step of entry-code setup: a product image, a description and a
 * Continue/Skip button dock, wrapped in page-view and duration analytics. The close icon in the
 * top bar logs a quit click and sets a local flag that shows a quit dialog. Which dialog component
 * is drawn depends on whether SerialNumberCollectorUtil.isPandoraKeypad accepts the device serial
 * number. Each button logs its own event, carrying the label it displays, before calling the
 * caller's callback. Back presses are swallowed, so the screen is left only through these buttons
 * or the dialog.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.entrycode.EntryCodeEvents
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * titleRes sets the top bar title and descriptionRes sets the body text and the page-view event.
 * isPrimaryEnabled affects only Continue, because Skip is always enabled. onSkip is reached both
 * from the Skip button and from the quit dialog.
 */
@Composable
fun CreateEntryCodeIntroScreen(
    deviceSerialNumber: String,
    @StringRes titleRes: Int,
    @StringRes descriptionRes: Int,
    productImageUrl: String,
    onClickPrimary: () -> Unit,
    onSkip: () -> Unit,
    isPrimaryEnabled: Boolean = true
) {
    // Held with remember rather than rememberSaveable, so the open dialog survives recomposition
    // but not activity recreation.
    var dialogShown by remember { mutableStateOf(false) }
    // The description is resolved through Context because the page-view event needs a plain String
    // when it is built.
    val context = LocalContext.current
    // The page-view event carries the resolved description text, so intro variants with different
    // descriptions log different values. The duration event is passed as a constructor reference
    // for TrackPage to build.
    TrackPage(
        trackEventOnResume = EntryCodeEvents.BeginPageView(context.getString(descriptionRes)),
        EntryCodeEvents::BeginPageDuration
    ) {
        MainTheme {
            Surface {
                // The close handler only flips dialogShown. The dialog itself is drawn further
                // down, inside this Scaffold's content.
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = titleRes),
                            navIcon = Icons.XMARK.resId,
                            onNavClick = {
                                DeviceSetupAnalytic.log(EntryCodeEvents.BeginQuitClick)
                                dialogShown = true
                            },
                        )
                    }
                ) {
                    // padding(it) keeps content clear of the top bar. fillMaxHeight makes
                    // parent.bottom the bottom of the screen so the button dock is pinned there.
                    ConstraintLayout(
                        Modifier
                            .padding(it)
                            .fillMaxHeight()
                    ) {
                        // The image is anchored to the top, the text hangs below the image and the
                        // buttons are anchored to the bottom. Nothing links the text to the
                        // buttons.
                        val (bodyText, productImage, buttons) = createRefs()
                        ProductImage(
                            modifier = Modifier
                                .constrainAs(productImage) {
                                    top.linkTo(parent.top)
                                },
                            productImageUrl = productImageUrl,
                        )
                        PelneTroParagraphMediumText(
                            modifier = Modifier
                                .padding(MainTheme.dimens.spacing16)
                                .constrainAs(bodyText) {
                                    top.linkTo(productImage.bottom)
                                },
                            text = stringResource(id = descriptionRes)
                        )
                        PelneTroDoubleButtonDock(
                            modifier = Modifier
                                .constrainAs(buttons) {
                                    bottom.linkTo(parent.bottom)
                                },
                            primary = {
                                val continueButton = stringResource(id = R.string.continue_button)
                                PelneTroPrimaryButton(
                                    title = continueButton,
                                    enabled = isPrimaryEnabled,
                                    onClick = {
                                        DeviceSetupAnalytic.log(
                                            EntryCodeEvents.BeginContinueClick(
                                                continueButton
                                            )
                                        )
                                        onClickPrimary()
                                    }
                                )
                            },
                            secondary = {
                                val skipButton = stringResource(id = R.string.skip_button)
                                PelneTroTertiaryButton(
                                    title = skipButton,
                                    onClick = {
                                        DeviceSetupAnalytic.log(
                                            EntryCodeEvents.BeginSkipClick(
                                                skipButton
                                            )
                                        )
                                        onSkip()
                                    }
                                )
                            }
                        )
                        // Back presses are consumed and ignored on this screen
                        BackHandler {}
                    }
                    // Composed only while the flag is true. Leaving it false on a later
                    // recomposition removes the dialog.
                    if (dialogShown) {
                        // For serials that isPandoraKeypad accepts, PelneTroAlertDialog is used.
                        // onRightClick, shown with the confirm label, calls onSkip, and a dismiss
                        // request clears the flag.
                        if (SerialNumberCollectorUtil.isPandoraKeypad(deviceSerialNumber)) {
                            val title = stringResource(id = R.string.set_a_code_to_protect_title)
                            val message = stringResource(id = R.string.set_a_code_to_protect_description)
                            val confirm = stringResource(id = R.string.dialog_confirm_button_string)
                            val cancel = stringResource(id = R.string.launches_dialog_cancel_button_string)
                            PelneTroAlertDialog(
                                onDismissRequest = { dialogShown = false },
                                dialogTitle = title,
                                confirmButtonText = confirm,
                                onRightClick = onSkip,
                                dismissButtonText = cancel,
                                text = message,
                            )
                        } else {
                            // In this branch the primary action, shown with the confirm label,
                            // only hides the dialog. The secondary action, shown with the cancel
                            // label, calls onSkip. Title and message match the other branch.
                            val title = stringResource(id = R.string.set_a_code_to_protect_title)
                            val message = stringResource(id = R.string.set_a_code_to_protect_description)
                            val primaryButtonTitle = stringResource(id = R.string.dialog_confirm_button_string)
                            val secondaryButtonTitle =
                                stringResource(id = R.string.launches_dialog_cancel_button_string)
                            PelneTroAlert(
                                title = title,
                                primaryText = primaryButtonTitle,
                                onPrimaryClick = { dialogShown = false },
                                secondaryText = secondaryButtonTitle,
                                onSecondaryClick = onSkip,
                                text = message,
                            )
                        }
                    }
                }
            }
        }
    }
}
