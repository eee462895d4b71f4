/*
 * Shows a list built from hubs above a bottom button dock inside a constraint layout scope, with a
 * primary button enabled only when systemData is set. Each composition writes the recompose
 * trigger, resets the scope, creates two references and constrains both children. The helpers hash
 * code read at the start is compared at the end, and onRecompose runs as a side effect only if it
 * changed.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.pelnetro.design.composables.button.PelneTroButtonDock

/**
 * A constraint layout with a side effect.
 *
 * Calls onRecompose as a side effect if the scope's helpers hash code changed during composition.
 */
class ConstraintLayoutWithSideEffect(
    val recomposeTrigger: MutableState<Unit>,
    val scope: ConstraintLayoutScope,
    val onRecompose: () -> Unit,
    val hubs: List<WASystemData>,
    val systemData: WASystemData?,
    val onHubSelected: (WASystemData) -> Unit,
    val onPrimaryClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        recomposeTrigger.value = Unit
        // Taken before reset so the check at the end can tell whether this composition's
        // constraints changed the helpers.
        val hashcode = scope.helpersHashCode

        scope.reset()
        val (list, buttonDock) = scope.createRefs()

        val hubListModifier = with(scope) { (Modifier).constrainAs(list) {
            bottom.linkTo(buttonDock.top, 16.dp)
            top.linkTo(parent.top, 16.dp)
            end.linkTo(parent.end)
            start.linkTo(parent.start)
            // With both edges linked on each axis, fill makes the list take the space between
            // them; in an 800 dp parent with a 64 dp dock, the dock top is at 720, so the list
            // runs from 16 to 704 and is 688 dp tall.
            height = Dimension.fillToConstraints
            width = Dimension.fillToConstraints
        } }
        // Keyed on every input, so the same builder is reused across compositions until one of
        // them changes.
        val lazyListBuilder = remember(
            scope,
            list,
            hubs,
            systemData,
            onHubSelected
        ) {
            LazyColumnBuilder(
                hubs,
                scope,
                list,
                systemData,
                onHubSelected
            )
        }
        LazyColumn(
            modifier = hubListModifier,
            content = lazyListBuilder
        )

        val buttonDockModifier = with(scope) { (Modifier).constrainAs(buttonDock) {
            bottom.linkTo(parent.bottom, 16.dp)
            end.linkTo(parent.end, 16.dp)
            start.linkTo(parent.start, 16.dp)
        } }
        PelneTroButtonDock(modifier = buttonDockModifier) {
            PrimaryButtonContent(systemData, onPrimaryClick).PrimaryButton()
        }

        if (scope.helpersHashCode != hashcode) {
            SideEffect(onRecompose)
        }
    }
}
