/*
 * Renders a subscribe step of an enrollment flow as a Compose screen: a hero layout with two
 * docked buttons, two info paragraphs, a row showing the user's email, and a tappable row that
 * copies a code to the clipboard. The screen only reads the view state and reports user actions
 * through the three callbacks the caller passes in. While the enrollment status is PENDING, a
 * modal spinner is drawn in the footer. Tapping the code row passes the current Context to
 * onCodeClick, which hands it on to copyCodeToClipboard.
 */
package com.brabefen.luna.orchestra.v1.enrollment.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.R
import com.brabefen.luna.analytics.FireAnalytics
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel
import com.brabefen.luna.ui.common.HeroWithBodyScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.BrabeFenUtils
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.listItem.ClickableListItem
import com.pelnetro.design.composables.listItem.ListItemHeaderType
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.FontStyles
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Uses INIT status, so the spinner branch is not shown in the preview.
 */
@Preview
@ExperimentalCoroutinesApi
@Composable
fun InfoScreenPreview() {
    val viewState = OrchestraEnrollmentViewModel.ViewState(
        userEmail = "some@eemailk.com",
        enrollStatus = OrchestraEnrollmentViewModel.OrchEnrollStatus.INIT,
    )

    // The empty trailing lambda fills onGotoWeb, because it is the last parameter.
    SubscribeScreen(
        state = viewState,
        onContinue =  {},
        onBack = {}
    ) {

    }
}

@ExperimentalCoroutinesApi
@Composable
fun SubscribeScreen(
    state: OrchestraEnrollmentViewModel.ViewState,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onGotoWeb: () -> Unit,
) {
    // Read during composition because LocalContext is only available there; the click lambda uses
    // this captured Context later, outside composition.
    val context = LocalContext.current
    val email = state.userEmail
    // Runs on every recomposition of this function, not once per visit.
    FireAnalytics.trackComposableView("IHS_SubscribeScreen")
    // The close icon triggers onBack. The primary button opens the web flow and the secondary one
    // continues.
    HeroWithBodyScreen(
        title = stringResource( id = R.string.ihs_subscribe_title),
        showCloseIcon = true,
        onActionClick = onBack,
        dockButtons = {
            PelneTroPrimaryButton(
                text =  stringResource(id = R.string.ihs_subscribe_primary_button),
                onClick = onGotoWeb
            )

            PelneTroSecondaryButton(
                text = stringResource(id = R.string.ihs_subscribe_secondary_button),
                onClick = onContinue
            )
        },
        footerContent = { modifier ->

        if (state.enrollStatus == OrchestraEnrollmentViewModel.OrchEnrollStatus.PENDING) {
            // Sits in the same footer slot as the Column below and appears only while enrollStatus
            // is PENDING.
            ProgressSpinnerModalDefaultText()
        }

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(
                Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                R.string.ihs_subscribe_info_line_one,
            )

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(
                Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                R.string.ihs_subscribe_info_line_two,
            )

            PelneTroVerticalSpacer16()

            // The trailing Box takes half the row's available width and right-aligns the email.
            // For a 320dp-wide row, the email gets at most 160dp.
            ClickableListItem(
                title = stringResource(R.string.ihs_subscribe_label_email_address ),
                headerType = ListItemHeaderType.NONE,
                trailing = { trailingModifier ->
                    Box(
                        modifier = trailingModifier.fillMaxWidth(.5f),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        Text(
                            text = email,
                            color = MainTheme.colors.contentPrimary,
                            textAlign = TextAlign.End,
                            style = FontStyles.labelMedium
                        )
                    }
                },
                enabled = true,
                compact = false
            )

            // The subtitle uses the same resource that copyCodeToClipboard reads, so the code that
            // is shown and the code that is copied always match.
            PelneTroListItem(
                title = stringResource(R.string.ihs_subscribe_info_label),
                subTitle = stringResource(id = R.string.ihs_subscribe_info_code),
                onClick = { onCodeClick(context) }
            )
        }
    })
}

/**
 * Adds nothing beyond delegating, so the click behaviour lives entirely in copyCodeToClipboard.
 */
private fun onCodeClick (context: Context) {
    copyCodeToClipboard(context)
}

// Puts the subscribe code on the clipboard and confirms it with a toast.
private fun copyCodeToClipboard(context: Context) {

    Log.i("infoscreen", "code onclick");

    // The template resource formats the code into the confirmation text, and that text is used
    // both for the clip call and for the toast.
    val code = context.getString(R.string.ihs_subscribe_info_code)
    val copiedStr = context.getString(R.string.ihs_subscribe_info_copied, code)
    BrabeFenUtils.setDevicePrimaryClipData(context, copiedStr, code)
    Toast.makeText(context, copiedStr, Toast.LENGTH_SHORT).show()
}
