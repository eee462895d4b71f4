/*
 * A Compose screen that collects two text values, labelled first and second name, and passes them
 * to a callback when the user presses continue. Each field's text lives in its own MutableState
 * kept by rememberSaveable. The input callbacks write the state through the set helpers, and
 * composition reads it through the get helpers. A derived boolean recomputes whenever either text
 * changes and drives whether the continue button is enabled. A click reads both current values and
 * hands them, first then second, to onContinueClicked.
 */
package com.brabefen.luna.ui.settings.credentials.chooser.v2

import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText

@Composable
fun SelectCredentialContactScreen(inviteTitle: String, onContinueClicked: (String, String) -> Unit) {
        // rememberSaveable keeps the typed text across configuration changes such as rotation, so
        // the user does not lose their input.
        val firstFieldState = rememberSaveable { createFirstFieldEmptyState() }
    val secondFieldState = rememberSaveable { createSecondFieldEmptyState() }
    // derivedStateOf tracks the state values read inside areBothFieldsFilled, so the button's
    // enabled flag updates on typing without any key on this remember.
    val continueEnabled = remember { derivedStateOf { areBothFieldsFilled(firstFieldState, secondFieldState) } }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The weighted Spacer takes all leftover height, which pins the continue button to the
        // bottom while the title and fields stay at the top.
        Column(
            content = {
                PelneTroParagraphMediumText(Modifier.padding(top = 70.dp), inviteTitle)

                    SelectCredentialsInputField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 45.dp,
                                top = 20.dp,
                                end = 45.dp
                            ),
                        value = getFirstFieldValue(firstFieldState),
                        onValueChanged = remember(firstFieldState) { { value: String -> onFirstFieldChanged(firstFieldState, value) } },
                        label = stringResource(id = R.string.first_name)
                    )

                    SelectCredentialsInputField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 45.dp,
                                top = 20.dp,
                                end = 45.dp
                            ),
                        value = getSecondFieldValue(secondFieldState),
                        onValueChanged = remember(secondFieldState) { { value: String -> onSecondFieldChanged(secondFieldState, value) } },
                        label = stringResource(id = R.string.second_name)
                    )

                Spacer(modifier = Modifier.weight(1f))

                    ContinueButton(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 45.dp,
                                top = 0.dp,
                                end = 45.dp,
                                bottom = 40.dp
                            ),
                        title = stringResource(id = R.string.continue_button_title),
                        enabled = isContinueEnabled(continueEnabled),
                        onClicked = remember(onContinueClicked, firstFieldState, secondFieldState) {
                            {
                                // The values are read when the click happens, not when the lambda
                                // was built, so the latest typed text is sent. The remember keys
                                // rebuild the lambda if the caller passes a new callback.
                                invokeContinueClicked(
                                    onContinueClicked,
                                    firstFieldState,
                                    secondFieldState
                                )
                            }
                        }
                    )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        )
    }
}

/**
 * The field starts empty, which means the continue button starts disabled.
 */
private fun createFirstFieldEmptyState(): MutableState<String> {
    return mutableStateOf("")
}

/**
 * Reading the derived value here makes the screen recompose only when the boolean flips, not on
 * every keystroke.
 */
private fun isContinueEnabled(state: State<Boolean>): Boolean {
    return state.value
}

/**
 * The text is stored exactly as typed, with no trimming.
 */
private fun onFirstFieldChanged(firstFieldState: MutableState<String>, value: String) {
    setFirstFieldValue(firstFieldState, value)
}

private fun onSecondFieldChanged(secondFieldState: MutableState<String>, value: String) {
    setSecondFieldValue(secondFieldState, value)
}

private fun invokeContinueClicked(
    onContinueClicked: (String, String) -> Unit,
    firstFieldState: MutableState<String>,
    secondFieldState: MutableState<String>
) {
    // The argument order matters: the first field's text goes first and the second field's text
    // goes second.
    onContinueClicked(
        getFirstFieldValue(firstFieldState),
        getSecondFieldValue(secondFieldState)
    )
}

private fun getFirstFieldValue(firstFieldState: MutableState<String>): String {
    return firstFieldState.value
}

private fun setFirstFieldValue(firstFieldState: MutableState<String>, value: String) {
    firstFieldState.value = value
}

private fun createSecondFieldEmptyState(): MutableState<String> {
    return mutableStateOf("")
}

private fun getSecondFieldValue(secondFieldState: MutableState<String>): String {
    return secondFieldState.value
}

private fun setSecondFieldValue(secondFieldState: MutableState<String>, value: String) {
    secondFieldState.value = value
}

// Continue is only enabled once both fields contain text
private fun areBothFieldsFilled(firstFieldState: MutableState<String>, secondFieldState: MutableState<String>): Boolean {
    // TextUtils.isEmpty is true only for null or zero length, so a field holding just spaces
    // counts as filled. Because && short-circuits, the second field is not read while the first is
    // empty. For example, ("", "Ann") gives false, and ("Bo", "Ann") gives true.
    return !TextUtils.isEmpty(getFirstFieldValue(firstFieldState)) && !TextUtils.isEmpty(getSecondFieldValue(secondFieldState))
}
