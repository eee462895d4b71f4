/*
 * Builds the edit-group-name screen inside a constraint layout scope: a title column with the name
 * input, a button dock, and an alert dialog composed only while its flag is set. The field values
 * and dialog flag are held in `MutableState` objects passed in, so the handlers built from them
 * share that state with this composable. Each composition writes `recomposeTick`, which the
 * measure policy reads so that it measures again. After every successful composition, a side
 * effect receives the layout scope, the preview and size states and the event channel.
 */
package com.brabefen.luna.windowactuators.group.view

import com.brabefen.luna.R
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

internal class EditGroupNameScreenLayoutContent(
    private val recomposeTick: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val layoutScope: ConstraintLayoutScope,
    private val events: Channel<LayoutEvent>,
    private val previewState: MutableState<Boolean>,
    private val sizeState: MutableState<IntSize?>,
    private val focusManager: FocusManager,
    private val viewModel: EditWindowGroupViewModel,
    private val focusRequester: FocusRequester,
    private val interactionSource: MutableInteractionSource,
    private val nameFocused: MutableState<Boolean>,
    private val nameText: MutableState<String>,
    private val hintText: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val showDialog: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Tells the measure policy that the content has recomposed
        recomposeTick.value = Unit
        // The source is set only while it is still Unknown, so the first composition marks the
        // content as the source and later compositions leave any other value as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        with(layoutScope) {
            // Clears what the scope gathered in the previous composition, so the refs created next
            // start afresh on each recomposition instead of piling up.
            reset()
            // The destructuring order decides which ref is bound to the title column and which to
            // the button dock, and each `constrainAs` below relies on that.
            val (_edit_group_name_title, _edit_group_name_button_dock) = createRefs()

            Column(
                modifier = Modifier.constrainAs(_edit_group_name_title, constraints = titleConstraints),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(top = MainTheme.dimens.spacing28),
                    text = stringResource(R.string.edit_group_name),
                )

                // The focus requester lets focus be moved to this field from outside, and the
                // focus-change handler built from `nameFocused` receives each focus change of the
                // input.
                PelneTroNameInputWithHint(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .onFocusChanged(focusChangedHandler(nameFocused))
                        .padding(top = MainTheme.dimens.spacing24),
                    value = getNameText(nameText),
                    hint = getHintText(hintText),
                    onValueChange = nameChangeHandler(nameText),
                    interactionSource = interactionSource,
                )
            }

            // Builds the dock's content from the same name and dialog states that the dialog below
            // reads.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(_edit_group_name_button_dock, constraints = buttonConstraints),
                content = buttonContentLambda(
                    nameText = nameText,
                    showDialog = showDialog,
                ),
            )

            // The dialog is part of the composition only while this check is true, so clearing the
            // flag removes it on the next recomposition.
            if (isDialogShown(showDialog)) {
                PelneTroAlertDialog(
                    title = stringResource(R.string.dialog_cancel_title),
                    positiveText = stringResource(R.string.keep),
                    leftButtonText = stringResource(R.string.ok),
                    message = stringResource(R.string.dialog_cancel_text),
                    onRightClick = dismissDialogAction(showDialog),
                    onLeftClick = confirmDialogAction(
                        focusManager = focusManager,
                        viewModel = viewModel,
                        nameError = nameError,
                        showDialog = showDialog,
                        nameText = nameText,
                    ),
                )
            }

            // `SideEffect` runs after each composition that succeeds, never during it, so the side
            // effect sees the refs and constraints set up above.
            SideEffect(
                EditGroupNameScreenLayoutSideEffect(layoutScope, previewState, sizeState, events)
            )
        }
    }
}
