/*
 * Composes the same label column and icon button in a ConstraintLayout scope, and calls
 * onSideEffect after composition only when the scope's helpers changed. Each run writes
 * recomposeState and captures helpersHashCode before resetting the scope. It then builds both
 * children and compares the hash again.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.PelneTroLabelLargeText

/**
 * A custom content for ConstraintLayout.
 */
class ConstraintLayoutContentWithSideEffect(
    private val recomposeState: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onSideEffect: () -> Unit,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val label: String
) {
    @Composable
    operator fun invoke() {
        recomposeState.value = Unit
        // This is read before reset, so it holds the value left by the previous pass.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()
        val (labelText, infoBtn) = scope.createRefs()

        Column(
            modifier = scope.run { modifier.constrainAs(labelText, ParentEdgesConstraint) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroLabelLargeText(text = label)
        }

        IconButton(
            onClick = onClick,
            modifier = scope.run { modifier.constrainAs(infoBtn, TopBottomEndConstraint) }
        ) {
        }

        // For example, if the previous pass left hash 7 and this pass leaves 9, SideEffect
        // schedules onSideEffect. Equal hashes schedule nothing.
        if (scope.helpersHashCode != helpersHashCode) {
            androidx.compose.runtime.SideEffect(onSideEffect)
        }
    }
}
