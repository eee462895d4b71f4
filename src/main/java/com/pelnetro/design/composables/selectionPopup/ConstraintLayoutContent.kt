/*
 * Composes a label column and an icon button inside a ConstraintLayout scope, then publishes the
 * resulting constraint set. Each run writes recomposeState, marks the composition source, resets
 * the scope and creates two fresh references before constraining the children. After composition
 * is applied, a side effect wraps the scope's container object in a RawConstraintSet. The first
 * set is stored directly in both constraint-set states, and later sets are sent through the
 * channel.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.PelneTroLabelLargeText
import kotlinx.coroutines.channels.Channel

/**
 * A custom content for ConstraintLayout.
 */
internal class ConstraintLayoutContent(
    private val recomposeState: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val label: String
) {
    @Composable
    operator fun invoke() {
        // The write happens on every invocation, so any snapshot reader of this state sees a
        // change each time the content runs, as ConstraintLayoutMeasurePolicy.measure does.
        recomposeState.value = Unit
        // Only an Unknown source becomes Content, so a source already set elsewhere is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting before createRefs drops the references and constraints from the previous pass,
        // so each run starts from an empty scope.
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

        // Manual Constraint State Diffing
        androidx.compose.runtime.SideEffect {
            // The set wraps a clone of the container object, taken after both children were
            // constrained.
            val set = scope.run { RawConstraintSet(containerObject.clone()) }
            // If either state is still null, this is treated as the first set. It is stored and
            // mirrored into lastConstraintSetState without using the channel.
            if (constraintSetState.value == null || lastConstraintSetState.value == null) {
                constraintSetState.value = set
                lastConstraintSetState.value = constraintSetState.value
            } else {
                // trySend does not suspend, which matters because SideEffect runs non-suspending
                // code.
                channel.trySend(set)
            }
        }
    }
}
