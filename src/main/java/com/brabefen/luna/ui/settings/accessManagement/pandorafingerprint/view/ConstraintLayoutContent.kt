/*
 * Composes a fingerprint set-up screen inside a ConstraintLayout scope. A column pinned to the
 * parent top holds a paragraph and a lazy list of the current steps, and a button dock is pinned
 * to the parent bottom. Each composition writes the trigger state and may mark the composition
 * source. After a composition succeeds, a side effect can set firstState and send one Unit on the
 * channel.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * The states, scope and channel are all passed in and shared with the caller. This class reads
 * steps, buttonState and secondState, and writes trigger, compositionSource and firstState.
 */
internal class ConstraintLayoutContent(val trigger: MutableState<Unit>, val compositionSource: Ref<CompositionSource>, val scope: ConstraintLayoutScope, val channel: Channel<Unit>, val firstState: MutableState<Boolean>, val secondState: MutableState<State?>, val steps: MutableState<List<FingerprintSetUpSteps>>, val onButtonClick: () -> Unit, val buttonState: MutableState<ButtonContentState>) {

    @Composable
    operator fun invoke() {
        // Signals that the content has been recomposed
        trigger.value = Unit
        // Only an Unknown source is replaced, so a source that is already set is kept across
        // recompositions.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clearing the scope first means createRefs starts afresh on every recomposition instead
        // of adding to refs from an earlier pass.
        scope.reset()
        with(scope) {
            val (contentRef, dockRef) = createRefs()
            Column(
                modifier = Modifier
                    .constrainAs(contentRef) { top.linkTo(parent.top) }
                    .padding(top = MainTheme.dimens.spacing16)
            ) {
                PelneTroParagraphMediumText(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            top = MainTheme.dimens.spacing16,
                            start = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            bottom = MainTheme.dimens.spacing24
                        ),
                    2132086319
                )
                LazyColumn(
                    modifier = Modifier
                        .padding(
                            start = MainTheme.dimens.spacing16,
                            end = MainTheme.dimens.spacing16,
                            bottom = MainTheme.dimens.spacing48
                        )
                        .fillMaxSize()
                ) {
                    // The list has one item for each entry of steps.value, and reading the state
                    // here makes the list recompose when steps is replaced.
                    items(steps.value) { step ->
                        FingerprintSetUpStepItem(step)
                    }
                }
            }
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dockRef) { bottom.linkTo(parent.bottom) }
            ) {
                AddFingerprintButton(buttonState = buttonState, onClick = onButtonClick)
            }
        }
        // Notifies the layout after every successful composition of the content
        val onContentChanged = remember(scope, channel) {
            {
                // For example, on the first composition firstState is false, so it becomes true
                // and one Unit is sent. Later compositions send nothing while secondState stays
                // null, but each one sends again once secondState is non-null. trySend does not
                // suspend, so it can run inside the side effect.
                if (secondState.value != null || !firstState.value) {
                    firstState.value = true
                    channel.trySend(Unit)
                }
            }
        }
        // The lambda is remembered only by scope and channel, but it reads the states through
        // .value when it runs, so it sees their current values.
        SideEffect(onContentChanged)
    }
}
