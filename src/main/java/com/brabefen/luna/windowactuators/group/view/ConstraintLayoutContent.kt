package com.brabefen.luna.windowactuators.group.view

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
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroButtonDock
import kotlinx.coroutines.channels.Channel

/**
 * Content of the constraint layout: the device list above the button dock,
 * and a progress overlay while processing.
 */
internal class ConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val constraintSetChannel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val pendingConstraintSetState: MutableState<RawConstraintSet?>,
    private val bottomMargin: Float,
    private val onAllDevicesSelectedChanged: (Boolean) -> Unit,
    private val unknownLocationName: String,
    private val onActuatorSelectionChanged: () -> Unit,
    private val allDevicesSelected: MutableState<Boolean>,
    private val windowActuators: MutableState<List<WindowActuatorWrapInfo>>,
    private val onSave: () -> Unit,
    private val saveEnabled: MutableState<Boolean>,
    private val isProcessingState: MutableState<Boolean>
) : @Composable () -> Unit {

    /**
     * Order matters: the scope is reset and refs are created before any constrainAs, and the side
     * effect that captures the constraint set comes last.
     */
    @Composable
    override fun invoke() {
        // Trigger the state recomposition
        recomposeTrigger.value = Unit
        // Set the compositionSource to Content if it is unknown
        if (compositionSource.value == CompositionSource.Unknown) {
            // Only an Unknown source is replaced, so a source already set elsewhere is kept.
            compositionSource.value = CompositionSource.Content
        }
        // Reset on every composition so that createRefs below starts fresh instead of adding to
        // the previous pass's references.
        scope.reset()
        // Create the constraint layout references
        val (deviceList, saveButton) = scope.createRefs()
        // Device list constraints
        LazyColumn(
            modifier = with(scope) {
                Modifier.constrainAs(
                    deviceList,
                    remember(saveButton, bottomMargin) {
                        // Keyed on the dock ref and margin, so the constraint lambda is rebuilt
                        // only when either changes.
                        FillBetweenConstraints(saveButton, bottomMargin)
                    }
                )
            },
            content = remember(onAllDevicesSelectedChanged, unknownLocationName, onActuatorSelectionChanged) {
                // allDevicesSelected and windowActuators are passed as state holders, not values,
                // so they need no key here; the content is rebuilt only when a callback or the
                // fallback name changes.
                DeviceListContent(
                    onAllDevicesSelectedChanged,
                    allDevicesSelected,
                    windowActuators,
                    unknownLocationName,
                    onActuatorSelectionChanged
                )
            }
        )

        // Save button constraints
        PelneTroButtonDock(
            modifier = with(scope) {
                Modifier.constrainAs(saveButton, ParentConstraints)
            },
            content = PrimaryButtonContent(
                onSave = onSave,
                saveEnabled = saveEnabled
            )
        )
        // Apply processing overlay state
        if (isProcessing(isProcessingState)) {
            // Composed only while processing; it sits after the list and dock in composition
            // order.
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.pelnetro_component_loading),
            )
        }
        // SideEffect runs after each successful composition, so the set is captured from the
        // constraints declared above. The effect object is reused while scope and channel stay the
        // same.
        SideEffect(
            remember(scope, constraintSetChannel) {
                ConstraintLayoutSideEffect(
                    scope = scope,
                    constraintSetState = constraintSetState,
                    pendingConstraintSetState = pendingConstraintSetState,
                    constraintSetChannel = constraintSetChannel
                )
            }
        )
    }
}
