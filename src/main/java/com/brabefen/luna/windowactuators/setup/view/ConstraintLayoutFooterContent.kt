/*
 * Composes a constraint layout's content: a device list above a three-button dock, both placed
 * through refs that are created again on every call. Each run writes recomposeTrigger before
 * composing any child. The scope's helpersHashCode is compared before and after the rebuild, and
 * that comparison decides whether onHelpersChanged runs once the composition is applied.
 */
package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.R
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo
import com.pelnetro.design.composables.button.PelneTroTripleButtonDock

class ConstraintLayoutFooterContent(
    @JvmField
    val recomposeTrigger: MutableState<Unit>,
    scope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    devices: List<DeviceDisplayInfo>,
    deviceInfo: DeviceDisplayInfo,
    onDeviceSelected: (DeviceDisplayInfo) -> Unit,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onThirdAction: () -> Unit,
) {
    @JvmField
    val scope: ConstraintLayoutScope = scope
    @JvmField
    val onHelpersChanged: () -> Unit = onHelpersChanged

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
        recomposeTrigger.value = Unit
        // Read before reset() so that the value left by the previous composition can be compared
        // with the new one at the end.
        val helpersHashCode = scope.helpersHashCode
        // reset() clears the refs and helpers from the last pass, so createRefs() must follow it
        // to give both children fresh refs.
        scope.reset()
        val (list, buttonRef) = scope.createRefs()

        // The list's constraints are remembered only against buttonRef. The content builder is
        // rebuilt whenever any of its five keys changes, for example a new devices list or a new
        // selection callback.
        LazyColumn(
            with(scope) { (Modifier).constrainAs(list,
                remember(buttonRef) {
                    DeviceListConstraints(buttonRef)
                }) },
            content = remember(
                scope,
                list,
                devices,
                deviceInfo,
                onDeviceSelected
            ) {
                DeviceListContent(
                    devices,
                    scope,
                    list,
                    deviceInfo,
                    onDeviceSelected
                )
            }
        )

        // The labels are resolved from resources on every composition. The first, second and third
        // actions pair with the done, cancel and back labels, in that order.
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

        // onHelpersChanged is scheduled only when the helpers differ from the previous pass.
        // SideEffect runs it after this composition is applied, not during it.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }

}
