/*
 * Collects a Wi-Fi network name during setup and hands it to the caller through onContinue. Typed
 * text lives in local Compose state that feeds both the input field and the enabled state of the
 * Continue button. Focus is requested once when the screen first appears, and the field's own
 * click handler either clears the text or pulls focus back, depending on a mirrored focus flag. A
 * connection-error dialog is drawn over the screen whenever the caller passes showDialog as true,
 * and its buttons report back through the caller's callbacks.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * The screen never changes showDialog itself, so the caller must flip it off (for example in
 * dismissAction or confirmAction) or the dialog stays visible on every recomposition.
 */
@Composable
fun InputWiFiNameScreen(
    title: String = stringResource(R.string.wi_fi_name),
    handleBack: () -> Unit,
    handleQuit: () -> Unit,
    onContinue: (String) -> Unit,
    showDialog: Boolean,
    dismissAction: () -> Unit = {},
    confirmAction: () -> Unit = {}
) {

    // Starts empty, so Continue is disabled until the user types; remember keeps the text across
    // recompositions but not across configuration changes.
    var wiFiName by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    // Mirrors the field's focus so the click handler can choose between clearing and focusing
    // without querying focus state directly.
    var isFocused by remember { mutableStateOf(false) }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        leftIconRes = Icons.ARROW_LEFT.resId,
                        onNavClick = handleBack,
                        trailingIcon = Icons.XMARK.resId,
                        onTrailingClick = handleQuit
                    )
                },
                content = { innerPadding ->
                    ConstraintLayout(
                        modifier = Modifier
                            .padding(innerPadding)
                            .fillMaxSize()
                    ) {
                        // The column is anchored to the top and the button dock to the bottom of
                        // the same layout, so the dock stays at the bottom edge regardless of text
                        // length.
                        val (mainColumn, btnWrapper) = createRefs()
                        Column(
                            modifier = Modifier
                                .padding(
                                    start = dimens().spacing16,
                                    top = dimens().spacing28,
                                    end = dimens().spacing16,
                                    bottom = 0.dp
                                )
                                .constrainAs(mainColumn) {
                                    top.linkTo(parent.top)
                                },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            PelneTroParagraphMediumText(
                                text = stringResource(R.string.enter_wi_fi_name_des)
                            )
                            PelneTroNameInputWithHint(
                                modifier = Modifier
                                    .focusRequester(focusRequester)
                                    .padding(top = dimens().spacing24)
                                    .onFocusChanged { isFocused = it.isFocused },
                                value = wiFiName,
                                onValueChange = { wiFiName = it },
                                interactionSource = interactionSource,
                                hint = "",
                                onClick = {
                                    // Clears the text while focused, otherwise moves focus to the field
                                    if (isFocused) {
                                        // Example: with "Home" typed and the field focused, a
                                        // click sets the text to "", which also disables Continue
                                        // on the next recomposition.
                                        wiFiName = ""
                                    } else {
                                        focusRequester.requestFocus()
                                    }
                                }
                            )
                            // Keyed on Unit, this runs only once when the effect enters
                            // composition, not on each keystroke; effects start after the
                            // composition is applied, so the requester is already attached to the
                            // field by then.
                            LaunchedEffect(Unit) {
                                focusRequester.requestFocus()
                            }
                        }
                        PelneTroButtonDock(
                            modifier = Modifier
                                .constrainAs(btnWrapper) {
                                    // Linking both start and end to the parent centres the dock
                                    // horizontally, while the bottom link keeps it on the lower
                                    // edge.
                                    bottom.linkTo(parent.bottom)
                                    start.linkTo(parent.start)
                                    end.linkTo(parent.end)
                                }
                        ) {
                            // isNotEmpty does not trim, so a name of only spaces enables the
                            // button and is passed to onContinue unchanged.
                            PelneTroPrimaryButton(
                                buttonText = stringResource(R.string.c_continue),
                                enabled = wiFiName.isNotEmpty(),
                                onClick = {
                                    onContinue(wiFiName)
                                }
                            )
                        }
                    }
                }
            )
        }
        // Drawn inside MainTheme but outside the Surface, so the dialog overlays the whole screen
        // and uses the same theme; its strings are resolved on each composition while it is shown.
        if (showDialog) {
            PelneTroAlertDialog(
                title = stringResource(id = R.string.cannot_connect_wi_fi),
                subTitle = stringResource(id = R.string.wi_fi_error_msg),
                leftButtonText = stringResource(id = R.string.try_again),
                rightButtonText = stringResource(id = R.string.close),
                dismissAction = dismissAction,
                confirmAction = confirmAction
            )
        }
    }
}
