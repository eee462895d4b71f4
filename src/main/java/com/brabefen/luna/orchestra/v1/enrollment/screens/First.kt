/*
 * Shows the first enrollment screen: a titled HeroWithBodyScreen with empty hero and footer slots,
 * a back icon linked to onBack, and a Continue button. Pressing Continue sets a remembered flag
 * that brings up a loading spinner modal, then calls onContinue. Cancelling the spinner clears the
 * flag and calls onBack. In this code, that cancel is the only thing that clears the flag.
 */
package com.brabefen.luna.orchestra.v1.enrollment.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.brabefen.luna.ui.common.HeroWithBodyScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

@Composable
fun FirstScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit
) {
    var headingBody: @Composable () -> Unit = { }

    var contentBody: @Composable (modifier: Modifier) -> Unit = { }

    // remember keeps the flag across recompositions, and calling setSpinner recomposes the screen
    // so the spinner appears or disappears.
    var (showSpinner, setSpinner) = remember { mutableStateOf(false) }

    if (showSpinner) {
        // The onCancel handler hides the spinner first and then leaves the screen through onBack.
        PelneTroProgressSpinnerModal(
            text = stringResource(id = R.string.sr_dialog_spinner_loading),
            onCancel = {
                setSpinner(false)
                onBack()
            }
        )
    }

    val title = stringResource(id = R.string.sr_orch_enroll_title)

    HeroWithBodyScreen(
        title = title,
        heroContent = { headingBody() },
        footerContent = contentBody,
        showBackIcon = true,
        onBackClick = onBack,
        dockButtons = {
            PelneTroPrimaryButton(
                text = stringResource(id = R.string.sr_button_continue),
                onClick = {
                    setSpinner(true)
                    onContinue()
                }
            )
        }
    )
}

@Preview
@Composable
fun FirstPreview() {
    FirstScreen(
        onContinue = {},
        onBack = {}
    )
}
