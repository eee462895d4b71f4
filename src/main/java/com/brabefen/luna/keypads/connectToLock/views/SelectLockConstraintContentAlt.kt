/*
 * Composable content for a ConstraintLayout that lays out a lazy lock list pinned to the parent's
 * top and a button dock pinned to the parent's bottom. Each call resets the shared scope and
 * recreates refs. It compares the scope's helpers hash from before the reset with the hash after
 * the constraints are declared. Only when that hash differs is onLayoutChanged scheduled, after
 * the composition is applied, so the caller can react. The list builder is remembered per
 * viewModel.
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
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * Select Lock ConstraintLayout content for the variant that reports changed helpers
 * through [onLayoutChanged].
 */
internal class SelectLockConstraintContentAlt(
    private val unitState: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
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
        // Captured before reset so the value left by the previous pass can be compared with the
        // one produced by this pass's constraint declarations.
        val helpersHashCodeLas = scope.helpersHashCode
        scope.reset()
        val (recyclerViewRef, confirmButtonRef) = scope.createRefs()

        val recyclerViewModifierLas = with(scope) {
            Modifier
                .fillMaxWidth()
                .padding(
                    top = MainTheme.dimens.spacing8, bottom = MainTheme.dimens.spacing64
                ).constrainAs(recyclerViewRef) {
                    top.linkTo(parent.top)
                }
        }
        // Remembered per viewModel instance; state holders given to a later call with the same
        // viewModel are not passed to a new builder.
        val selectLockRecyclerViewModelType = remember(viewModel) {
            LockListBuilder(
                viewModel = viewModel,
                selectedState = selectedState,
                selectedLockState = selectedLockState,
                isLoadingState = isLoadingState,
                errorState = errorState,
                showDialogState = showDialogState
            )
        }
        LazyColumn(
            modifier = recyclerViewModifierLas,
            content = selectLockRecyclerViewModelType::buildLockList
        )
        val confirmButtonModifierLas = with(scope) {
            Modifier.constrainAs(confirmButtonRef) {
                bottom.linkTo(
                    anchor = parent.bottom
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

        // The SideEffect is only added in passes where the hash moved; when the declarations yield
        // the same hash as before, no callback runs.
        if (scope.helpersHashCode != helpersHashCodeLas) {
            // SideEffect runs onLayoutChanged after this composition is applied, not during
            // composition itself.
            SideEffect(onLayoutChanged)
        }
    }
}
