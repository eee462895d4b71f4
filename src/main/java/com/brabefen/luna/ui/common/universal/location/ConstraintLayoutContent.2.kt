package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.dimens

class ConstraintLayoutContent(
    private val state: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val sideEffectAction: () -> Unit,
    private val requester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val maxLength: Int,
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val isEnabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hint: String,
    private val onClick: () -> Unit,
    private val focusState: MutableState<Boolean>,
    private val submitAction: () -> Unit
) {

    @Composable
    fun invoke() {
        state.value = Unit

        // The helpers hash is captured before reset so it can be compared once every reference and
        // constraint has been declared again.
        val i = scope.helpersHashCode
        scope.reset()

        // After reset, refs are handed out in the same order on every composition, so each name
        // keeps pointing at the same element.
        val (reference, reference1) = scope.createRefs()

        val spacing = dimens().spacing28

        // The padding is applied before constrainAs, so the 16dp side margins and the top spacing
        // sit inside the constrained element, with no bottom margin.
        val constraintsWithMargins1 = Modifier.padding(
            start = dimens().spacing16,
            top = spacing,
            end = dimens().spacing16,
            bottom = 0.dp
        )

        val constrainAs = scope.constrainAs(
            constraintsWithMargins1,
            reference,
            ::ConstrainTopToParentTop
        )

        Column(
            modifier = constrainAs,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            PelneTroParagraphMediumText(text = stringResource(R.string.nameBottomSheetTitle))

            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(requester)
                    .padding(
                        top = dimens().spacing24
                    )
                    .onFocusChanged(
                        remember(onFocusChange) {
                            // Keyed only on onFocusChange, so the remembered handler keeps the
                            // first focusState even if a different one is passed later.
                            FocusChangeHandler(
                                onFocusChange,
                                focusState
                            )
                        }
                    ),
                hint = hint,
                value = text,
                onValueChange = onValueChange,
                onInputDone = remember(onClick) {
                    InputDoneHandler(
                        onClick,
                        requester,
                        focusState
                    )
                },
                filters = mutableListOf(MaxLengthFilter(maxLength)),
                enabled = isEnabled,
                interactionSource = interactionSource,
            )

            // The Unit key runs this once, when the Column enters composition. The remembered
            // effect keeps the first requester.
            LaunchedEffect(Unit, remember { RequestFocusEffect(requester) })
        }

        PelneTroButtonDock(
            scope.constrainAs(
                Modifier,
                reference1,
                ::ConstrainToParentEdges
            ),
            buttonContent = SubmitButtonContent(text, submitAction)
        )

        // Only a change in helpers schedules sideEffectAction, which runs after this composition
        // has been applied.
        if (scope.helpersHashCode != i) {
            SideEffect(sideEffectAction)
        }

    }
}
