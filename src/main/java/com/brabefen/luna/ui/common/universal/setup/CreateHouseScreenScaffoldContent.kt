/*
 * Draws the body of the create-house screen: a prompt and a length-limited name field at the top,
 * and a dock with send and cancel buttons at the bottom. The field reads and writes nameState
 * directly, reports its focus into focusedState, and takes its error flag and hint text from the
 * shared states. Tapping empty space clears focus, and the field requests focus once when first
 * composed. Send clears focus, passes the current name to onNameChange, then asks the view model
 * to create the house; cancel only raises the quit-dialog flag.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.layout.imePadding
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.PelneTroInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import androidx.compose.ui.res.stringResource

class CreateHouseScreenScaffoldContent(
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val isEditable: Boolean,
    private val maxLength: Int,
    private val focusedState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val showClearState: State<Boolean>,
    private val errorState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>,
    private val onNameChange: (String) -> Unit,
    private val viewModel: UniversalDeviceSetupViewModel,
    private val quitDialogVisible: MutableState<Boolean>
) {
    @Composable
    internal fun content(paddingValues: PaddingValues) {
        // A remembered interaction source with no indication lets the background take taps without
        // showing a ripple.
        val interactionSource = remember { MutableInteractionSource() }
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .imePadding()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // Any tap outside the field clears focus, and onFocusChanged then writes false
                    // into focusedState.
                    focusManager.clearFocus()
                }
        ) {
            val (text, button) = createRefs()
            Column(
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        end = MainTheme.dimens.spacing16
                    )
                    .constrainAs(text) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // fillToConstraints makes the column span between the parent's start and
                        // end links, less its horizontal padding.
                        width = Dimension.fillToConstraints
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(
                    text = stringResource(R.string.alert_create_house_text)
                )
                PelneTroInputWithHint(
                    modifier = Modifier
                        .padding(
                            top = MainTheme.dimens.spacing24
                        )
                        .focusRequester(focusRequester)
                        .onFocusChanged { focusState ->
                            focusedState.value = focusState.isFocused
                        },
                    value = nameState.value,
                    onValueChange = { value ->
                        nameState.value = value
                    },
                    cursorSelection = CursorSelection.END,
                    trailingClick = {
                        when {
                            // The trailing icon and its click check the same conditions in the
                            // same order, so clear wins over edit. With showClearState true, the
                            // x-mark empties the text and refocuses. With it false and isEditable
                            // true, the pencil only refocuses. Otherwise no icon is shown and a
                            // click does nothing.
                            showClearState.value -> {
                                nameState.value = ""
                                focusRequester.requestFocus()
                            }

                            isEditable -> {
                                focusRequester.requestFocus()
                            }

                            else -> {}
                        }
                    },
                    trailingIcon = when {
                        showClearState.value -> Icons.XMARK_CIRCLE_FILLED
                        isEditable -> Icons.PENCIL
                        else -> null
                    },
                    hasError = errorState.value,
                    filters = mutableListOf(MaxLengthFilter(maxLength)),
                    hint = errorMessageState.value
                )
                // Keyed on Unit, so focus is requested once when the field enters composition and
                // not on every recomposition; it runs after the focusRequester modifier above has
                // been attached.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
            }
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(button) {
                    // Only the bottom is linked, so the dock sits on the layout's bottom edge.
                    bottom.linkTo(parent.bottom)
                },
                content = {
                    Button(
                        name = stringResource(R.string.button_send),
                        onClick = {
                            focusManager.clearFocus()
                            onNameChange.invoke(nameState.value)
                            viewModel.createHouse(nameState.value)
                        }
                    )
                    Button(
                        name = stringResource(R.string.button_cancel),
                        onClick = { quitDialogVisible.value = true },
                        type = ButtonType.LINK
                    )
                }
            )
        }
    }
}
