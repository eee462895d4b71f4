package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.R
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.pelnetro.design.composables.button.PelneTroTripleButtonDock
import kotlinx.coroutines.channels.Channel
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.pelnetro.design.composables.button.PelneTroButtonDock

/**
 * Content block of a ConstraintLayout: a device list above a three-button dock. After each
 * composition it stores or sends the resulting constraint set.
 */
class ConstraintLayoutContent(
    @JvmField
    val recomposeTrigger: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<RawConstraintSet>,
    constraintSetA: MutableState<RawConstraintSet?>,
    constraintSetB: MutableState<RawConstraintSet?>,
    devices: List<DeviceDisplayInfo>,
    deviceInfo: DeviceDisplayInfo,
    onDeviceSelected: (DeviceDisplayInfo) -> Unit,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onThirdAction: () -> Unit,
) {
    @JvmField
    val compositionSource: Ref<CompositionSource> = compositionSource
    @JvmField
    val scope: ConstraintLayoutScope = scope
    @JvmField
    val channel: Channel<RawConstraintSet> = channel
    @JvmField
    val constraintSet: MutableState<RawConstraintSet?> = constraintSetA
    @JvmField
    val lastConstraintSet: MutableState<RawConstraintSet?> = constraintSetB

    @JvmField
    val devices: List<DeviceDisplayInfo> = devices

    @JvmField
    val deviceInfo: DeviceDisplayInfo = deviceInfo

    @JvmField
    val onDeviceSelected: (DeviceDisplayInfo) -> Unit = onDeviceSelected

    @JvmField
    val onFirstAction: () -> Unit = onFirstAction

    @JvmField
    val onSecondAction: () -> Unit = onSecondAction

    @JvmField
    val onThirdAction: () -> Unit = onThirdAction

    @Composable
    operator fun invoke() {
        // ConstraintLayoutMeasurePolicy reads this state while measuring, so recomposing this
        // content can request a new measure pass.
        recomposeTrigger.value = Unit
        // Only an Unknown source is changed; a source that is already set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the refs from the previous composition so createRefs hands out the same refs in
        // the same order each time.
        scope.reset()
        val (list, buttonRef) = scope.createRefs()

        LazyColumn(
            with(scope) { (Modifier).constrainAs(list,
                remember(buttonRef) {
                    // Remembered per buttonRef so the constraint block stays the same instance
                    // across recompositions.
                    DeviceListConstraints(buttonRef)
                }) },
            content = remember(
                scope,
                list,
                devices,
                deviceInfo,
                onDeviceSelected
            ) {
                // The list content is rebuilt only when one of these keys changes.
                DeviceListContent(
                    devices,
                    scope,
                    list,
                    deviceInfo,
                    onDeviceSelected
                )
            }
        )

        PelneTroTripleButtonDock(
            with(scope) { (Modifier).constrainAs(buttonRef,
                ParentEdgesConstraint) },
            stringResource(R.string.layline_start_general_done),
            onFirstAction,
            stringResource(R.string.layline_start_general_cancel),
            onSecondAction,
            stringResource(R.string.layline_start_general_back),
            onThirdAction
        )

        // The first set is stored as both start and end; later sets go through the channel.
        SideEffect {
            // Cloned so that a later reset and rebuild of the container cannot alter a set already
            // stored or sent.
            val value = RawConstraintSet(scope.containerObject.clone())
            if (constraintSet.value != null && lastConstraintSet.value != null) {
                // trySend never suspends; if the channel cannot accept the set now, that set is
                // dropped.
                channel.trySend(value)
            } else {
                constraintSet.value = value
                lastConstraintSet.value = constraintSet.value
            }
        }
    }
}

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
class HubListLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val state: MutableState<RawConstraintSet?>,
    private val lastState: MutableState<RawConstraintSet?>,
    private val hubs: List<WASystemData>,
    private val systemData: WASystemData?,
    private val onHubSelected: (WASystemData) -> Unit,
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
        val hubListModifier = with(scope) { (Modifier).constrainAs(list) {
            bottom.linkTo(buttonDock.top, 16.dp)
            top.linkTo(parent.top, 16.dp)
            end.linkTo(parent.end)
            start.linkTo(parent.start)
            height = Dimension.fillToConstraints
            width = Dimension.fillToConstraints
        } }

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
        val buttonDockModifier = with(scope) { (Modifier).constrainAs(buttonDock) {
            bottom.linkTo(parent.bottom, 16.dp)
            end.linkTo(parent.end, 16.dp)
            start.linkTo(parent.start, 16.dp)
        } }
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
