package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.pelnetro.design.composables.button.PelneTroButtonDock
import kotlinx.coroutines.channels.Channel

/**
 * A Composable function that builds the contents of a [ConstraintLayout] to show the hub list.
 *
 * @param recomposeTrigger is written on every composition so the layout measures again
 * @param compositionSource is marked as content-driven if its source is still unknown
 * @param scope is the [ConstraintLayout]'s scope
 * @param channel receives the constraint sets built after the first one
 * @param state holds the first constraint set that is built
 * @param lastState is set to the same first constraint set
 * @param hubs is the list of hubs shown in the list
 * @param systemData enables the primary button when it is not null
 * @param onHubSelected is passed to the hub list
 * @param onPrimaryClick is called when the primary button is clicked
 */
class ConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val state: MutableState<RawConstraintSet?>,
    private val lastState: MutableState<RawConstraintSet?>,
    private val hubs: List<WAHubBase>,
    private val systemData: WASystemData?,
    private val onHubSelected: (WAHubBase) -> Unit,
    private val onPrimaryClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {

        // The value is always Unit, so readers see this write as a change only if the state's
        // equality policy treats equal values as changed.
        recomposeTrigger.value = Unit

        // Only an Unknown source is switched to Content; a source that is already known is left as
        // it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting first makes the references created below start fresh on each composition
        // instead of adding to the previous ones.
        scope.reset()
        val (list, buttonDock) = scope.createRefs()

        // The list fills the full width and the height between 16 dp below the top and 16 dp above
        // the button dock.
        val hubListModifier = scope.constrainAs(Modifier, list) {
            bottom.linkTo(buttonDock.top, 16.dp)
            top.linkTo(parent.top, 16.dp)
            end.linkTo(parent.end)
            start.linkTo(parent.start)
            height = Dimension.fillToConstraints
            width = Dimension.fillToConstraints
        }

        // The builder is recreated only when one of these keys changes, so LazyColumn gets the
        // same content across recompositions with unchanged input.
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

        // The dock has no top link, so it sits 16 dp above the bottom and 16 dp in from each side.
        val buttonDockModifier = scope.constrainAs(Modifier, buttonDock) {
            bottom.linkTo(parent.bottom, 16.dp)
            end.linkTo(parent.end, 16.dp)
            start.linkTo(parent.start, 16.dp)
        }
        PelneTroButtonDock(modifier = buttonDockModifier) {
            PrimaryButtonContent(systemData, onPrimaryClick).PrimaryButton()
        }


        /**
         * Publishes the constraint set built in this composition.
         */
        SideEffect(remember(scope, channel) {
            // Runs after every applied composition. Because state and lastState are not keys, a
            // remembered updater keeps the state objects it was created with.
            ConstraintSetUpdater(
                scope, state, lastState, channel
            )
        })
    }
}
