/*
 * Composable content for a name-entry screen placed in a Compose ConstraintLayout: a header column
 * with a prompt and a length-limited name input, and a footer dock with a continue button. Each
 * call resets the scope, creates two refs and pins the header to the top and the dock to the
 * bottom. It then snapshots the container's constraints in a SideEffect. The first snapshot seeds
 * firstSet and secondSet; later ones are sent through channel. The input writes focus into
 * focusFlag, and its keyboard action reads it back.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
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

/**
 * Invokable as a composable lambda, so one instance with its captured states and callbacks can be
 * passed where content is expected.
 */
private class ConstraintLayoutContent(
    private val recompose: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val focusRequester: FocusRequester,
    private val maxLength: Int,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val isError: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hint: String,
    private val onDone: () -> Unit,
    private val focusFlag: MutableState<Boolean>,
    private val enabled: Boolean,
    private val onClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        recompose.value = Unit
        // Only replaces Unknown, so a source already chosen is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears what the previous pass recorded, so the refs made next and the cloned container
        // describe only this pass.
        scope.reset()

        // Exactly two refs are created: header for the column and footer for the button dock.
        val (header, footer) = scope.createRefs()

        Column(
            modifier = with(scope) {
                Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                        end = MainTheme.dimens.spacing16
                    )
                    .constrainAs(header) {
                        top.linkTo(parent.top)
                    }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(text = stringResource(R.string.registration_enter_your_name))

            PelneTroNameInputWithHint(
                Modifier
                    .focusRequester(focusRequester)
                    .padding(top = MainTheme.dimens.spacing24)
                    .onFocusChanged { focusFlag.setFocusFlag(it.isFocused) },
                value,
                onValueChange,
                cursorSelection = CursorSelection.END,
                interactionSource = interactionSource,
                inputFilter = listOf(MaxLengthFilter(maxLength)),
                hint = hint,
                onKeyboardActionPerformed = {
                    if (focusFlag.getFocusFlag()) {
                        // Focused field: the keyboard action completes the step.
                        onDone()
                    } else {
                        // Unfocused field: the press only brings focus back and does not submit.
                        focusRequester.requestFocus()
                    }
                }
            )

            // Keyed on Unit, so focus is requested once when the column enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        }

        PelneTroButtonDock(
            modifier = with(scope) {
                Modifier.constrainAs(footer) {
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }
            }
        ) {
            // The enabled state and click handler are passed through unchanged.
            PelneTroPrimaryButton(
                text = stringResource(id = R.string.continue_button),
                enabled = enabled,
                onClick = onClick
            )
        }

        // Sends the new constraint set once both states are seeded; otherwise seeds them
        SideEffect {
            // Cloned so that later passes mutating the container do not alter the snapshot kept or
            // sent.
            val state = RawConstraintSet(scope.containerObject.clone())

            if (firstSet.value != null && secondSet.value != null) {
                // trySend does not suspend; if the channel cannot take the value now, this
                // snapshot is not delivered.
                channel.trySend(state)
            } else {
                firstSet.value = state
                // Both states hold the same snapshot, so the next pass sees both non-null and
                // sends instead.
                secondSet.value = firstSet.value
            }
        }
    }
}
