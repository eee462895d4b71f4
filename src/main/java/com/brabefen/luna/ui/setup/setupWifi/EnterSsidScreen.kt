/*
 * Shows a setup step where the user types a network name and hands it on through
 * onContinueClicked. The typed text is kept in saveable state inside the screen. The input field
 * asks for focus once when the screen first appears. Back, quit and continue each clear focus
 * before calling out, and continue is enabled only while the text is non-empty.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Callers supply only callbacks and the screen holds its own state. For example, typing "home" and
 * tapping continue calls onContinueClicked("home").
 */
@Composable
fun EnterSsidScreen(
    onBackClicked: () -> Unit,
    onQuitClicked: () -> Unit,
    onContinueClicked: (ssid: String) -> Unit,
) {

    val focusManager = LocalFocusManager.current
    // The same requester is kept across recompositions. The field attaches it, and both onDone and
    // the launch effect use it to move focus.
    val focusRequester = remember { FocusRequester() }
    // Tracks the field's focus so onDone can choose between clearing focus and requesting it. It
    // is not saved, so it starts as false again after recreation.
    var isFocused by remember {
        mutableStateOf(false)
    }

    // rememberSaveable keeps the typed text across configuration changes. The empty start value
    // leaves continue disabled.
    var ssid by rememberSaveable {
        mutableStateOf("")
    }

    // imePadding lifts the scaffold above the keyboard, so the button dock stays visible while
    // typing.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.setup_enter_ssid_toolbar_title),
                left = Icons.ARROW_LEFT.resId,
                onNavClick = {
                    focusManager.clearFocus()
                    onBackClicked()
                },
                right = Icons.XMARK.resId,
                onTrailingClick = {
                    focusManager.clearFocus()
                    onQuitClicked()
                },
            )
        },
        bottomBar = {
            PelneTroButtonDock {
                // Disabled while the text is empty, so this button never passes an empty string.
                // Whitespace-only text still counts as non-empty.
                PelneTroPrimaryButton(
                    text = stringResource(id = R.string.general_continue),
                    onClick = {
                        focusManager.clearFocus()
                        onContinueClicked(ssid)
                    },
                    enabled = ssid.isNotEmpty(),
                )
            }
        },
    ) {
        // padding(it) applies the scaffold's inner padding so content does not sit under the top
        // bar or button dock.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        end = MainTheme.dimens.spacing16,
                    ),
                text = stringResource(id = R.string.setup_enter_ssid_title),
            )

            PelneTroNameInputWithHint(
                modifier = Modifier
                    .padding(MainTheme.dimens.spacing16)
                    .focusRequester(focusRequester)
                    .onFocusChanged {
                        // Runs on every focus change, including those caused by clearFocus calls
                        // elsewhere on this screen.
                        isFocused = it.isFocused
                    },
                value = ssid,
                onValueChange = {
                    ssid = it
                },
                selection = CursorSelection.END,
                hint = stringResource(id = R.string.setup_enter_ssid_hint),
                label = "",
                onDone = {
                    // Clears focus while focused, otherwise moves focus into it
                    if (isFocused) {
                        focusManager.clearFocus()
                    } else {
                        focusRequester.requestFocus()
                    }
                },
            )

            // Keyed on Unit, so it runs once on first composition and not on recomposition.
            // Effects run after composition, so the requester is already attached to the field.
            LaunchedEffect(key1 = Unit) {
                focusRequester.requestFocus()
            }
        }
    }
}
