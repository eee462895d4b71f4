/*
 * Renders a full-screen Compose form for entering one name, with a top bar, a subtitle, a single
 * input field and a bottom dock holding one or two buttons. The typed text lives in one remembered
 * state, seeded from defaultName cut to maxLength. Derived states for blank, duplicate and
 * clearable text drive the primary button's enabled flag, the field's error flag, its hint and its
 * trailing icon. Focus is tracked through the field's onFocusChanged callback, and clearFocusOrRun
 * reads it so that a back press first drops focus and only calls onBackPressed once nothing is
 * focused.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Both button callbacks receive the current text, and onNameChanged receives every edit, including
 * the clear action; maxLength limits the seeded value and, through MaxLengthFilter, typed input.
 */
@Composable
fun NameInputScreen(
    defaultName: String = "",
    existingNames: List<String> = listOf(),
    onTrailingClick: () -> Unit = {},
    trailingIconResId: Int? = Icons.XMARK.resId,
    title: String,
    subTitle: String = "",
    onPrimaryButtonClicked: (String) -> Unit = {},
    onSecondaryButtonClicked: (String) -> Unit = {},
    showBackArrow: Boolean = true,
    primaryButtonText: String = stringResource(R.string.continue_button),
    secondaryButtonText: String? = null,
    onBackPressed: () -> Unit = {},
    showValidationMessage: Boolean = true,
    checkDuplicates: Boolean = true,
    maxLength: Int = 40,
    cursorSelection: CursorSelection = CursorSelection.END,
    requestFocus: Boolean = true,
    editable: Boolean = true,
    onNameChanged: (String) -> Unit = {},
) {
    // One requester is shared by the launch effect and the pencil icon's click, so both move focus
    // into the same field.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Starts as true, so until the first onFocusChanged callback arrives the screen behaves as if
    // the field were focused.
    var focused by remember { mutableStateOf(true) }

    // LaunchedEffect(Unit) runs once when it enters composition, so focus is requested on first
    // display and not again on later recompositions.
    if (requestFocus) {
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
    // Remembered without keys, so a later change to defaultName does not reset the text; a
    // 50-character default with maxLength 40 starts as its first 40 characters.
    val text = remember { mutableStateOf(defaultName.take(maxLength)) }

    val outerPadding = MainTheme.dimens.spacing16

    // True only for empty or whitespace-only text: "  " gives true and "ab" gives false.
    val lessThanThreeChar by remember(text.value) {
        derivedStateOf {
            text.value.isBlank()
        }
    }

    // Uses exact list membership, so "Home" against an existing "home" is not a duplicate; an
    // empty list never produces a duplicate.
    val isDuplicate by remember(text.value, existingNames) {
        derivedStateOf {
            existingNames.isNotEmpty() && text.value in existingNames
        }
    }
    // Has no remember keys because derivedStateOf reads the focused and text states directly and
    // recomputes when either changes.
    val isClearable by remember {
        derivedStateOf {
            focused && text.value.isNotEmpty()
        }
    }
    // The pencil shows only while the field is unfocused and editable, so it and the clear icon
    // never appear together.
    val isEditIconVisible = remember(editable, focused) { !focused && editable }

    // The system back gesture follows the same rule as the top bar arrow: the first press clears
    // focus, and a press while unfocused calls onBackPressed.
    BackHandler {
        clearFocusOrRun(
            focusManager = focusManager,
            focused = focused,
            function = onBackPressed
        )
    }

    // imePadding keeps the bottom button dock above the on-screen keyboard.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            PelneTroTopBar(
                title = title,
                navIcon = if (showBackArrow) Icons.ARROW_LEFT.resId else null,
                onNavClick = {
                    clearFocusOrRun(
                        focusManager = focusManager,
                        focused = focused,
                        function = onBackPressed
                    )
                },
                trailingIcon = trailingIconResId,
                onTrailingClick = onTrailingClick
            )
        },
        bottomBar = {
            if (secondaryButtonText != null)
                PelneTroDoubleButtonDock(
                    primaryButton = {
                        PelneTroPrimaryButton(
                            text = primaryButtonText,
                            enabled = !lessThanThreeChar && !isDuplicate,
                            onClick = {
                                focusManager.clearFocus()
                                onPrimaryButtonClicked(text.value)
                            },
                        )
                    },
                    secondaryButton = {
                        PelneTroTertiaryButton(
                            text = secondaryButtonText,
                            onClick = {
                                focusManager.clearFocus()
                                onSecondaryButtonClicked(text.value)
                            },
                        )
                    }
                )
            else
                PelneTroButtonDock {
                    // Same enabled rule as the two-button branch: blank or duplicate text disables
                    // the primary button, even when checkDuplicates is false.
                    PelneTroPrimaryButton(
                        text = primaryButtonText,
                        enabled = !lessThanThreeChar && !isDuplicate,
                        onClick = {
                            focusManager.clearFocus()
                            onPrimaryButtonClicked(text.value)
                        },
                    )
                }
        },
    ) { innerPadding ->
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping any empty area of the body clears focus; indication = null suppresses the ripple
        // for that tap.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .clickable(interactionSource = interactionSource, indication = null) {
                    focusManager.clearFocus()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Blank text is checked before duplicates: blank and unfocused gives the
            // name-validation string, blank and focused gives the cannot-be-blank string, and a
            // duplicate gives the duplicate error or null when checkDuplicates is off.
            val messageResId: Int? by remember {
                derivedStateOf {
                    when {
                        lessThanThreeChar -> if (!focused) R.string.insights_name_validation else R.string.insights_field_cannot_be_blank
                        isDuplicate -> if (checkDuplicates) R.string.insights_duplicate_name_error else null
                        else -> R.string.insights_field_cannot_be_blank
                    }
                }
            }
            // A null resource, or showValidationMessage set to false, yields an empty hint.
            val message = when (messageResId){
                null ->  ""
                else -> if (showValidationMessage) stringResource(id = messageResId!!) else ""}
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .padding(horizontal = outerPadding)
                    .padding(top = MainTheme.dimens.spacing28),
                text = subTitle,
            )
            // The clear icon is checked first; since it needs focus and the pencil needs its
            // absence, the order only fixes which branch is tested first.
            val trailingIcon = when {
                isClearable -> Icons.XMARK_CIRCLE_FILLED  // focus && text.value.isNotEmpty()
                isEditIconVisible -> Icons.PENCIL
                else -> null
            }
            PelneTroInputWithHint(
                modifier = Modifier
                    .padding(top = MainTheme.dimens.spacing24)
                    .focusRequester(focusRequester = focusRequester)
                    .onFocusChanged {
                        // This flag feeds the icons, the message choice and clearFocusOrRun, so
                        // focus changes re-run all of them.
                        focused = it.isFocused
                    },
                value = text.value,
                onValueChange = { value -> text.value = value; onNameChanged(value) },
                cursorSelection = cursorSelection,
                trailingIcon = trailingIcon,
                trailingClick = {
                    when {
                        // Clearing sets empty text, which makes the blank check true and disables
                        // the primary button until something is typed.
                        isClearable -> { text.value = ""; onNameChanged("") }      // focus && text.value.isNotEmpty()
                        // Pressing the pencil moves focus into the field; the pencil then gives
                        // way to the clear icon if text is present.
                        isEditIconVisible -> focusRequester.requestFocus()
                    }
                },
                hasError = lessThanThreeChar || (isDuplicate && checkDuplicates),
                inputModifier = Modifier.padding(horizontal = outerPadding),
                hint = message,
                filters = listOf(MaxLengthFilter(maxLength))
            )

            // The weighted spacer takes all remaining height, keeping subtitle and field pinned to
            // the top.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Callers pass arguments by name, so the parameter order here differs from the call sites without
 * effect.
 */
private fun clearFocusOrRun(
    focusManager: FocusManager,
    function: () -> Unit,
    focused: Boolean
) {
    // While the field holds focus, a back action only drops focus and leaves the callback unrun.
    if (focused) {
        focusManager.clearFocus()
    } else {
        function()
    }
}
