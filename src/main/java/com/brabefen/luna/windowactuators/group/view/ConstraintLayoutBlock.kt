/*
 * Builds the create-group screen inside a ConstraintLayout scope: a top column with a label and
 * the name input, a bottom dock with the create button, and a progress modal while loading is
 * true. All form state lives in MutableState objects passed in by the caller. These are shared
 * with the small handler classes for focus, text change, clear-or-focus and submit: each handler
 * writes the state, and this block rereads it on recomposition. After each composition, a
 * SideEffect snapshots the resulting constraints through ConstraintSetCapture.
 */
package com.brabefen.luna.windowactuators.group.view

import com.brabefen.luna.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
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
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

internal class ConstraintLayoutBlock(
    private val contentComposed: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: kotlinx.coroutines.channels.Channel<RawConstraintSet>,
    private val cachedSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val focusRequester: FocusRequester,
    private val readOnly: Boolean,
    private val interactionSource: androidx.compose.foundation.interaction.MutableInteractionSource,
    private val focused: MutableState<Boolean>,
    private val groupName: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val onSubmit: (String) -> Unit,
    private val loading: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        contentComposed.value = Unit
        // compositionSource moves from Unknown to Content only. A source already set to another
        // value is left unchanged.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting clears refs and constraints from the previous pass, so createRefs below hands
        // out references in the same order every time.
        scope.reset()

        // Order matters: the first ref is bound to the top column and the second to the footer
        // dock.
        val refs = scope.createRefs()
        val center = refs.component1()
        val footer = refs.component2()

        Column(
            with(scope) {
                // The column is anchored to the parent top, with the theme's spacing28 as top
                // padding.
                Modifier.padding(top = MainTheme.dimens.spacing28).constrainAs(center, ConstrainTopToParent)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroParagraphMediumText(
                text = stringResource(id = R.string.create_group_label)
            )
            // The focus handler writes the shared focused flag that the click action reads. The
            // text goes through a MaxLengthFilter of 40, and the error message state is shown as
            // the hint. The handlers are remembered, so recompositions reuse the same instances.
            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged(remember { FocusChangeHandler(focused) })
                    .padding(top = MainTheme.dimens.spacing24),
                value = getGroupName(groupName),
                onValueChange = remember { NameChangeHandler(groupName) },
                filters = mutableListOf(MaxLengthFilter(40)),
                hint = getErrorMessage(errorMessage),
                interactionSource = interactionSource,
                onClick = remember {
                    // Remembered without keys, so the action built on the first composition is
                    // reused for as long as this composition lives.
                    ClearOrFocusAction(focusRequester, focused, groupName)
                }
            )
        }

        // A new ButtonContent is built on each recomposition of the dock and invoked at once. Only
        // its click action is remembered.
        PelneTroButtonDock(
            modifier = with(scope) { Modifier.constrainAs(footer, ConstrainBottomToParent) },
            content = {
                ButtonContent(readOnly, focusManager, onSubmit, groupName, nameError)()
            }
        )

        // Composed after the form so the modal is drawn over it, and only while the loading state
        // is true.
        if (isLoading(loading)) {
            PelneTroProgressSpinnerModal(message = stringResource(id = R.string.last_group_modal_label))
        }

        // Recreated only when the scope or channel changes. SideEffect runs the capture after
        // every successful composition, so each layout pass yields a snapshot.
        val capture = remember(scope, channel) { ConstraintSetCapture(scope, cachedSet, lastSet, channel) }
        SideEffect(capture)
    }
}

/**
 * These accessors read state during composition, so the reads are tracked and a change recomposes
 * this block.
 */
private fun getGroupName(state: MutableState<String>): String = state.value

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
