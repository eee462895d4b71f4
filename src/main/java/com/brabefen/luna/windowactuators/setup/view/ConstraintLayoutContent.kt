package com.brabefen.luna.windowactuators.setup.view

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
            scope.constrainAs(
                Modifier,
                list,
                remember(buttonRef) {
                    // Remembered per buttonRef so the constraint block stays the same instance
                    // across recompositions.
                    DeviceListConstraints(buttonRef)
                }
            ),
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
            scope.constrainAs(
                Modifier,
                buttonRef,
                ParentEdgesConstraint
            ),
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
