/*
 * Composable content for a ConstraintLayout that places a lazy lock list pinned to the parent's
 * top above a button dock pinned to the parent's bottom, then publishes the resulting constraint
 * set. Each call resets the shared scope and recreates refs, so constraints are rebuilt on every
 * composition. A SideEffect then clones the scope's container. While either set state is still
 * null, the clone seeds both states; after that, each new clone goes to the channel. The list
 * builder is remembered per viewModel, so recompositions reuse one builder.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the Select Lock ConstraintLayout: the lock list above the confirm button dock.
 */

internal class SelectLockConstraintContent(
    private val unitState: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val setState: MutableState<RawConstraintSet?>,
    private val setCopyState: MutableState<RawConstraintSet?>,
    private val viewModel: KeypadConnectToLockViewModel,
    private val selectedState: MutableState<Int?>,
    private val selectedLockState: MutableState<GetKeypadsForUserResultData?>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val showDialogState: MutableState<Boolean>,
    private val onConfirm: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        unitState.value = Unit
        // Only an Unknown source becomes Content, so a source already recorded by another path is
        // kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Reset runs before createRefs so this pass declares its constraints against a freshly
        // reset scope rather than adding to what the previous pass declared.
        scope.reset()
        val (recyclerViewRef, confirmButtonRef) = scope.createRefs()

        val recyclerViewModifierLas = with(scope) {
            Modifier
                .fillMaxWidth()
                .padding(
                    top = MainTheme.dimens.spacing8,
                    bottom = MainTheme.dimens.spacing64,
                ).constrainAs(recyclerViewRef) {
                    top.linkTo(parent.top)
                }
        }
        // Keyed only by viewModel: a new builder is made only when the viewModel instance changes,
        // and the state holders it uses come from the call that created it.
        val selectLockRecyclerViewModelType =
            remember(viewModel) {
                LockListBuilder(
                    viewModel = viewModel,
                    selectedState = selectedState,
                    selectedLockState = selectedLockState,
                    isLoadingState = isLoadingState,
                    errorState = errorState,
                    showDialogState = showDialogState
                )
            }
        LazyColumn(modifier = recyclerViewModifierLas,
            content = selectLockRecyclerViewModelType::buildLockList)
        val confirmButtonModifierLas = with(scope) {
            Modifier.constrainAs(confirmButtonRef) {
                bottom.linkTo(
                    anchor = parent.bottom,
                )
            }
        }
        PelneTroButtonDock(modifier = confirmButtonModifierLas) {
            ConfirmLockButton(
                viewModel = viewModel,
                onConfirm = onConfirm,
                isLoadingState = isLoadingState,
                showDialogState = showDialogState
            )
        }
        // Runs after each successful composition, so the captured set reflects the constraints
        // declared above in this pass.
        SideEffect {
            // The first pass seeds both states; later passes hand the new set to the channel.
            val rawConstraintSetForLayout =
                RawConstraintSet(scope.containerObject.clone())
            val currentStateValue = setState.value
            val currentStateCopyValue = setCopyState.value
            if (currentStateValue != null && currentStateCopyValue != null) {
                // trySend does not suspend; if the channel is full or closed, the set is dropped
                // and the failure result is ignored.
                channel.trySend(rawConstraintSetForLayout)
            } else {
                setState.value =
                    rawConstraintSetForLayout
                // Both states hold the same instance after seeding, so neither is null on later
                // passes and those passes take the channel branch.
                setCopyState.value =
                    setState.value
            }
        }
    }
}
