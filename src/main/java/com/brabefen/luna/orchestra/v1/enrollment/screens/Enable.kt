/*
 * Renders the enrollment step that asks the user to enable, driven entirely by the view model's
 * ViewState. While enrollStatus is PENDING the footer shows a progress spinner with default text;
 * for any other status it shows a padded column holding the subtitle paragraph. The title, an
 * empty hero slot, that footer lambda and a primary button go to HeroWithBodyScreen, which also
 * links the back icon to onBack. The screen keeps no state of its own, so what it shows changes
 * only when the caller passes a new ViewState.
 */
package com.brabefen.luna.orchestra.v1.enrollment.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel
import com.brabefen.luna.ui.common.HeroWithBodyScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
@Composable
fun EnableScreen(
    state: OrchestraEnrollmentViewModel.ViewState,
    onEnroll: () -> Unit,
    onBack: () -> Unit
) {
    // The status is read once per composition and captured by the footer lambda below, so a
    // changed ViewState takes effect on the next recomposition.
    val enrollStatus: OrchestraEnrollmentViewModel.OrchEnrollStatus = state.enrollStatus
    val title = stringResource(id = R.string.sr_orch_enroll_title)

    var headingBody: @Composable () -> Unit = { }

    // HeroWithBodyScreen supplies the modifier when it calls footerContent; the PENDING branch
    // does not use it.
    var contentBody: @Composable (modifier: Modifier) -> Unit = { modifier ->
        when (enrollStatus) {
            OrchestraEnrollmentViewModel.OrchEnrollStatus.PENDING -> {
                ProgressSpinnerModalDefaultText()
            }
            else -> {
                Column(modifier = modifier
                    .padding(horizontal = MainTheme.dimens.spacing16),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start) {
                    PelneTroParagraphMediumText(textRes = R.string.sr_orch_enroll_enable_subtitle)
                }
            }
        }
    }

    // The dock button is built the same way for every enrollStatus, and its click goes straight to
    // onEnroll.
    var buttonBody: @Composable () -> Unit = {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.sr_orch_enroll_enable_button),
            onClick = onEnroll
        )
    }

    HeroWithBodyScreen(
        title = title,
        heroContent = { headingBody() },
        footerContent = contentBody,
        showBackIcon = true,
        onBackClick = onBack,
        dockButtons = buttonBody
    )
}

@ExperimentalCoroutinesApi
@Preview
@Composable
fun EnablePreview() {
    // The preview passes PENDING, so it shows the spinner branch rather than the subtitle.
    EnableScreen(
        OrchestraEnrollmentViewModel.ViewState("", OrchestraEnrollmentViewModel.OrchEnrollStatus.PENDING),
        onEnroll = {},
        onBack = {}
    )
}
