/*
 * Composes a house list above a two-button dock inside a constraint layout scope, and records the
 * constraints that result. Each composition resets the shared scope, creates two references, and
 * attaches blocks that stretch the list from the parent top down to the dock and pin the dock to
 * the parent bottom. Once the composition commits, a snapshot of the scope becomes a raw
 * constraint set. The first snapshot fills both state holders, and later ones go through the
 * channel.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.model.MyHouseData
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import kotlinx.coroutines.channels.Channel

internal class ChooseHouseConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSet: MutableState<RawConstraintSet?>,
    private val previousConstraintSet: MutableState<RawConstraintSet?>,
    private val houses: List<MyHouseData>,
    private val houseData: MyHouseData?,
    private val onHouseSelected: (MyHouseData) -> Unit,
    private val primaryEnabled: Boolean,
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit,
) {
    @Composable
    fun content() {
        recomposeTrigger.value = Unit
        // Keep the composition source updated
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Reset comes before creating references so that each composition starts from fresh
        // references instead of adding to those from the previous pass.
        scope.reset()
        val (titleRef, buttonRef) = scope.createRefs()
        // Header
        val headerModifier = with(scope) {
            Modifier
                .fillMaxWidth()
                .constrainAs(
                    ref = titleRef,
                    constrainBlock = remember(buttonRef) { ChooseHouseTopConstraintBlock(buttonRef) },
                )
        }
        HouseListWithHeader(
            modifier = headerModifier,
            houses = houses,
            selectedHouse = houseData,
            onHouseSelected = onHouseSelected,
        )

        // Button
        val buttonModifier = with(scope) {
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .constrainAs(
                    ref = buttonRef,
                    constrainBlock = ChooseHouseBottomConstraintBlock,
                )
        }

        PelneTroDoubleButtonDock(
            modifier = buttonModifier,
            primaryButton = { ChooseHousePrimaryButtonContent(primaryEnabled, onPrimaryClick).content() },
            secondaryButton = { ChooseHouseSecondaryButtonContent(onSecondaryClick).content() },
        )

        SideEffect {
            // Runs after each successful composition, and cloning the container keeps this
            // snapshot unaffected by the next reset of the scope.
            val confirmedSet = RawConstraintSet(scope.containerObject.clone())
            // A pass counts as a later one only once both holders are set, and trySend hands its
            // set to the channel without suspending.
            if (constraintSet.value != null && previousConstraintSet.value != null) {
                // Transition to the next constraint set
                channel.trySend(confirmedSet)
            } else {
                // First constraint set
                constraintSet.value = confirmedSet
                // Both holders receive the same instance, so after the first pass the current and
                // previous sets are equal.
                previousConstraintSet.value = constraintSet.value
            }
        }
    }
}
