/*
 * Composes the device-name editing screen inside a ConstraintLayoutScope, with a text column
 * linked to the parent's top and a save button dock linked to its bottom. Each pass marks the
 * ready state and the content source, resets the scope and rebuilds both constrained children.
 * After composition, a side effect wraps a clone of the scope's constraint container. The first
 * clone seeds the current and previous set states, and every later one goes to the channel.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.R
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

internal class EditDeviceNameLayoutContent(
    private val ready: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val currentSet: MutableState<RawConstraintSet?>,
    private val previousSet: MutableState<RawConstraintSet?>,
    private val requester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val maxLength: Int,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val selection: CursorSelection,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hint: String,
    private val onFieldFocus: () -> Unit,
    private val hasFocus: MutableState<Boolean>,
    private val isPrimary: Boolean,
    private val onSave: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Writing ready on every pass lets whatever reads it see that the content composed again,
        // as far as the state's equality policy counts the write as a change.
        ready.value = Unit
        // Only an Unknown source is raised to Content; any other value already set is left as it
        // is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        scope.apply {
            // This body runs again on each recomposition, so clearing the scope before createRefs
            // keeps refs and constraints from building up across passes.
            reset()
            val (textField, button) = createRefs()
            Column(
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        end = MainTheme.dimens.spacing16,
                        bottom = 0.dp
                    )
                    .constrainAs(textField, remember<ConstrainScope.() -> Unit> {
                        { top.linkTo(parent.top) }
                    }),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(text = stringResource(id = R.string.device_name_input_hint))

                PelneTroNameInputWithHint(
                    modifier = Modifier
                        .focusRequester(requester)
                        .padding(0.dp, MainTheme.dimens.spacing24, 0.dp, 0.dp)
                        .onFocusChanged(remember(onFocusChange) {
                            // Remembered per onFocusChange, so a new handler is built only when
                            // that callback changes; it also gets the shared hasFocus state.
                            FocusChangeHandler(onFocusChange, hasFocus)
                        }),
                    filters = mutableListOf(MaxLengthFilter(maxLength)),
                    value = text,
                    onValueChange = onTextChange,
                    cursorSelection = selection,
                    enabled = enabled,
                    interactionSource = interactionSource,
                    hint = hint,
                    onFieldFocus = remember(onFieldFocus) {
                        // Rebuilt only when onFieldFocus changes; it receives the same requester
                        // and hasFocus that the modifier above uses.
                        FieldFocusCallback(onFieldFocus, requester, hasFocus)
                    }
                )

                // Keyed on Unit, so the effect launches once when this column enters composition
                // and recompositions do not restart it.
                LaunchedEffect(Unit, remember { FocusRequestEffect(requester) })
            }

            PelneTroButtonDock(
                modifier = Modifier.constrainAs(button, remember<ConstrainScope.() -> Unit> {
                    { bottom.linkTo(parent.bottom) }
                })
            ) {
                PelneTroPrimaryButton(
                    text = stringResource(id = R.string.save),
                    isLoading = isPrimary,
                    onClick = onSave
                )
            }

            // Remembered per scope and channel, so the same lambda object reaches SideEffect on
            // each pass.
            val saveBlock: () -> Unit = remember(this, channel) {
                {
                    // seed both states on the first pass, afterwards hand the new set to the channel
                    val set = RawConstraintSet(containerObject.clone())

                    // On the first pass both states are null, so the else branch stores the set in
                    // currentSet and then copies that same set into previousSet. After that both
                    // are non-null and every new set goes to the channel. trySend does not
                    // suspend, which lets it run from this non-suspending effect.
                    if (currentSet.value != null && previousSet.value != null) {
                        channel.trySend(set)
                    } else {
                        currentSet.value = set
                        previousSet.value = currentSet.value
                    }
                }
            }

            // SideEffect runs after each successful composition, so the set is captured only once
            // all constrainAs calls above have been applied.
            SideEffect(saveBlock)
        }
    }
}
