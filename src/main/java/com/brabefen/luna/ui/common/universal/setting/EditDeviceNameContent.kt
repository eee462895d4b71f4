package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

/**
 * Implements a composable lambda over PaddingValues, so an instance can be passed wherever such
 * content is expected; all state and callbacks come in through the constructor.
 */
private class EditDeviceNameContent(
    private val requester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val maxLength: Int,
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val cursorSelection: CursorSelection,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hintText: String,
    private val onSubmit: () -> Unit,
    private val focused: MutableState<Boolean>,
    private val dockEnabled: Boolean,
    private val onSave: () -> Unit
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(it: PaddingValues) {
        // Caller padding is applied first, so the layout fills only the area left inside it.
        val layoutId = Modifier.padding(it).fillMaxSize()

        ConstraintLayout(modifier = layoutId) {

            val (inputTextRef, dockRef) = createRefs()

            Column(modifier = Modifier.padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing28,
                end = MainTheme.dimens.spacing16
            ).constrainAs(inputTextRef) {
                this.verticalBias = 0f
            }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PelneTroParagraphMediumText(
                    text = stringResource(id = R.string.edit_device_name_hint_text_ui)
                )


                // Input is capped at maxLength by the filter. On Done, focus is freed and focused
                // cleared before onSubmit runs, so the submit handler sees the field already
                // unfocused.
                PelneTroNameInputWithHint(
                    modifier = Modifier.focusRequester(requester).padding(top = MainTheme.dimens.spacing24).onFocusChanged {
                        // Update the shared state before notifying, so onFocusChange observers
                        // read the new value.
                        focused.value = it.isFocused
                        onFocusChange(it.isFocused)
                    },
                    text = text,
                    onValueChange = onValueChange,
                    enabled = enabled,
                    cursorSelection = cursorSelection,
                    interactionSource = interactionSource,
                    filters = mutableListOf(
                        MaxLengthFilter(maxLength)
                    ),
                    overlappingLabel = hintText,
                    imeActionDone = {
                        requester.freeFocus()
                        focused.value = false
                        onSubmit()
                    },
                )


                // Keyed on Unit, so focus is requested once on entering composition, not on every
                // recomposition. The effect runs after the focusRequester modifier is attached.
                LaunchedEffect(Unit) {
                    requester.requestFocus()
                }
            }


            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dockRef) {
                    this.verticalBias = 1f
                }
            ) {
                // Enabled by dockEnabled alone, independent of the input's enabled flag.
                PelneTroPrimaryButton(
                    enabled = dockEnabled,
                    onClick = {
                        onSave()
                    }
                )
            }
        }


    }

}
