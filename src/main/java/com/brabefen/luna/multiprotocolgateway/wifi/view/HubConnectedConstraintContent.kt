package com.brabefen.luna.multiprotocolgateway.wifi.view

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

import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.model.ConnectedDevice
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

/**
 * Constraint layout content for a Connected device list.
 * Lists currently connected multiple devices in a scrollable list.
 *
 * @param showHeader Indicates whether the connected subheader is displayed.
 * @param connectedDevices List of connected devices.
 * @param showFooter Indicates whether the AAE devices subheader is displayed.
 * @param aaeDevices List of AAE devices.
 * @param onDeviceClick Function to call when a device is clicked. The parameter is the device iD.
 */
internal class HubConnectedConstraintContent(
    private val contentReady: MutableState<Unit?>,
    private val compositionSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val layoutChannel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val isListEmpty: Boolean,
    private val showHeader: Boolean,
    private val connectedDevices: List<ConnectedDevice>,
    private val onDeviceClick: (String) -> Unit,
    private val showFooter: Boolean,
    private val aaeDevices: List<AAEDevice>,
    private val onAAEDeviceClick: (String) -> Unit,
    private val onPrimaryClick: () -> Unit
) : @Composable () -> Unit {
    /**
     * Composes the content of a Constraint Layout for connected device lists.
     */
    @Composable
    override fun invoke() {
        // Marks the content as composed. It is set on every composition, before any child is
        // emitted.
        contentReady.value = Unit

        // Only an unset source is claimed here, so a source already recorded is never overwritten.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Clears refs from the previous pass so createRefs hands out the same refs on each
        // recomposition.
        constraintScope.reset()
        val (list, docks) = constraintScope.createRefs()
        val marginDock = MainTheme.dimens.spacing16

        val listModifier = with(constraintScope) {
            // The list is constrained against the dock ref. The block is rebuilt only when that
            // ref changes.
            Modifier.constrainAs(
                list,
                remember(docks) { FillConstraintsBlock(docks) }
            )
        }

        if (isListEmpty) {
            EmptyListContent(modifier = listModifier)
        } else {
            // Keyed on every input, so LazyColumn keeps the same content lambda until a list, flag
            // or callback changes.
            val listContent = remember(
                showHeader,
                connectedDevices,
                showFooter,
                aaeDevices,
                onDeviceClick,
                onAAEDeviceClick
            ) {
                LazyColumnContent(
                    showHeader = showHeader,
                    connectedDevices = connectedDevices,
                    showFooter = showFooter,
                    aaeDevices = aaeDevices,
                    onDeviceClick = onDeviceClick,
                    onAAEDeviceClick = onAAEDeviceClick
                )
            }
            LazyColumn(
                modifier = listModifier,
                content = listContent
            )
        }

        /**
         * Docked primary button placed at the bottom.
         */
        PelneTroButtonDock(
            modifier = with(constraintScope) {
                Modifier.constrainAs(
                    docks,
                    remember(marginDock) { BottomMarginConstraint(marginDock) }
                )
            },
            contentPrimary = {
                PrimaryButtonContent(onPrimaryClick = onPrimaryClick)
            }
        )

        // SideEffect runs only after the composition is applied. Cloning snapshots the container,
        // so later edits to it cannot change a set already handed out.
        SideEffect {
            val set = RawConstraintSet(constraintScope.containerObject.clone())
            // Once both states hold a set, each new set goes through the channel. trySend never
            // suspends, and its result is ignored, so a set the channel refuses is dropped.
            if (firstSet.value != null && secondSet.value != null) {
                layoutChannel.trySend(set)
            } else {
                // On the first applied composition, both states are seeded with this one set.
                firstSet.value = set
                // Until both states are set, both start from the same set
                secondSet.value = firstSet.value
            }
        }
    }
}
