/*
 * Lays out a name-entry form inside a ConstraintLayout scope, with a description text and name
 * input at the top and a submit button dock at the bottom. The class keeps no data of its own. It
 * shares the MutableState holders it is given with small handler classes, which write the draft
 * name, focus flag and error flag and ask the view model to verify names. After each composition,
 * ConstraintLayoutSync snapshots the resulting constraints into the set and copy states or into
 * the channel. That snapshot only sees what content() has built, so every constrainAs call must
 * happen before the SideEffect at the end.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.dimens
import kotlinx.coroutines.channels.Channel

/**
 * Every mutable value lives in the passed-in MutableState, State and Ref holders, so any handler
 * built from the same holders reads and writes the same data.
 */
internal class ConstraintLayoutBlock(
    private val remeasureToggle: MutableState<Unit>,
    private val measureContentTracker: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val constraintSetChannel: Channel<RawConstraintSet>,
    private val set: MutableState<RawConstraintSet?>,
    private val copy: MutableState<RawConstraintSet?>,
    private val focusRequester: FocusRequester,
    private val viewModel: WACreateCustomLocationViewModel,
    private val interactionSource: MutableInteractionSource,
    private val setHasError: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val errorVisible: MutableState<Boolean>,
    private val hintText: State<String>,
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
) {

    @Composable
    fun content() {
        // Writing the state triggers a new measure pass of the layout
        remeasureToggle.value = Unit

        // The tracker is marked as content-sourced only while it is still Unknown, and a value set
        // earlier is left unchanged.
        if (measureContentTracker.value == CompositionSource.Unknown) {
            measureContentTracker.value = CompositionSource.Content
        }

        // Clears what the previous composition recorded in the scope, so the refs and constraints
        // built below replace the old ones rather than adding to them.
        scope.reset()

        // There are two references, one for the top form column and one for the bottom button
        // dock.
        val (headerRow, buttonDockRow) = scope.createRefs()

        // The side and top spacing come from the theme, and the bottom padding is zero because the
        // column is linked only to the parent's top, not to the dock.
        val inputMargin = Modifier.padding(
            start = dimens().spacing16,
            top = dimens().spacing28,
            end = dimens().spacing16,
            bottom = 0.dp,
        )

        Column(
            modifier = with(scope) {
                // Only the column's top edge is linked to the parent, and no start, end or bottom
                // constraint is set here.
                inputMargin.constrainAs(headerRow, TopToParentConstraint::constrainTopToParent)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroParagraphMediumText(text = stringResource(R.string.wa_create_custom_description))

            // The change and clear handlers share the draftName state, so typing and clearing both
            // update it and trigger verifyLocationName. The focus handler writes setHasError on
            // every focus change, and a MaxLengthFilter with maxLength 40 is passed to the field.
            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .padding(top = dimens().spacing24)
                    .onFocusChanged(FocusChangeHandler(setHasError = setHasError)::updateFocus),
                value = draftName.value,
                onValueChange = NameChangeHandler(
                    viewModel = viewModel,
                    setDraftName = draftName,
                )::onNameChanged,
                hint = hintText.value,
                interactionSource = interactionSource,
                filters = mutableListOf(MaxLengthFilter(maxLength = 40)),
                onClick = ClearNameHandler(
                    viewModel = viewModel,
                    setDraftName = draftName,
                )::clearName,
            )
        }

        // The dock spans the parent's width at the bottom, and the submit button inside it is
        // enabled only while the draft name is not blank.
        PelneTroButtonDock(
            with(scope) {
                Modifier.constrainAs(buttonDockRow, BottomDockConstraint::constrainBottomDock)
            },
        ) {
            SubmitButtonContent(
                focusManager = focusManager,
                onSubmit = onSubmit,
                draftName = draftName,
                errorVisible = errorVisible,
            ).content()
        }

        // SideEffect runs after this composition is applied, so the constraint snapshot taken by
        // sync includes both constrainAs calls above.
        SideEffect(ConstraintLayoutSync(
            scope = scope,
            set = set,
            copy = copy,
            constraintSetChannel = constraintSetChannel
        )::sync)
    }
}
