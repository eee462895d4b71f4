/*
 * Lays out a device radio list above an optional Next button inside a ConstraintLayout scope, then
 * publishes the resulting constraint set. Each call to invoke marks the composition source, resets
 * the scope and declares both children with their constraints. After composition, a SideEffect
 * snapshots the scope's container. It sends that snapshot over the channel once both state holders
 * are filled, and otherwise stores it in both holders.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet

import com.brabefen.luna.model.AAEDevice
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

internal class AAEDeviceListConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val constraintChannel: Channel<RawConstraintSet>,
    private val pendingSet: MutableState<RawConstraintSet?>,
    private val appliedSet: MutableState<RawConstraintSet?>,
    private val devices: List<AAEDevice>,
    private val selectedId: String?,
    private val onDeviceSelected: (String) -> Unit,
    private val onPrimaryClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        recomposeTrigger.value = Unit

        // Only an Unknown source is switched to Content, and a source that is already set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Resetting clears the refs and constraints left from the last pass, so createRefs hands
        // out fresh refs and no old constraints carry over.
        scope.reset()
        val (listRef, buttonSectionRef) = scope.createRefs()
        val dimens = MainTheme.dimens

        // The builder is rebuilt only when the list, the selection or the callback changes, and a
        // callback that is a new instance each time forces a rebuild.
        val deviceItemsBuilder = remember(devices, selectedId, onDeviceSelected) {
            DeviceItemsBuilder(devices, selectedId, onDeviceSelected)
        }
        LazyColumn(
            modifier = with(scope) {
                Modifier
                    .fillMaxWidth()
                    .constrainAs(listRef) {
                        // The list spans from the top margin down to just above the button
                        // section, and fillToConstraints sizes its height to that gap.
                        top.linkTo(parent.top, margin = dimens.spacing20)
                        bottom.linkTo(buttonSectionRef.top, margin = dimens.spacing20)
                        height = Dimension.fillToConstraints
                    }
            }
        ) {
            deviceItemsBuilder.buildDeviceItems(this)
        }
        // Both null and "" count as no selection, so the button dock is left out.
        if (!selectedId.isNullOrEmpty()) {
            PelneTroButtonDock(
                modifier = with(scope) {
                    Modifier.constrainAs(buttonSectionRef) {
                        bottom.linkTo(parent.bottom)
                    }
                }
            ) {
                PelneTroPrimaryButton(
                    text = stringResource(R.string.ui2_next),
                    onClick = onPrimaryClick
                )
            }
        }

        // SideEffect runs after each successful composition, so the set holds the constraints
        // declared just above. Cloning keeps later resets from altering the published set.
        SideEffect {
            val rawSet = RawConstraintSet(scope.containerObject.clone())
            if (pendingSet.value != null && appliedSet.value != null) {
                // Both sets already exist: pass the new one through the channel.
                constraintChannel.trySend(rawSet)
            } else {
                // Otherwise store the new set directly.
                pendingSet.value = rawSet
                // On this path both holders end up referring to the same set instance.
                appliedSet.value = pendingSet.value
            }
        }
    }
}
