package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock

import kotlinx.coroutines.channels.Channel

@Suppress("MagicNumber")
internal class ConstraintLayoutContent(
    private val recompose: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val state: MutableState<RawConstraintSet?>,
    private val lastState: MutableState<RawConstraintSet?>,
    private val measurables: List<Measurable>,
    private val location: UniversalDeviceLocation,
    private val onAction: (UniversalLocationAction) -> Unit,
    private val text: String,
    private val enabled: Boolean,
    private val onPrimaryClick: () -> Unit,
    private val onSecondaryClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        recompose.value = Unit
        // Only moves from Unknown to Content; a source that is already set is left alone.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Cleared before refs are created, so each composition rebuilds every constraint from
        // scratch.
        scope.reset()

        with(scope) {
            val (locationDeviceBlockRef, buttonRef) = scope.createRefs()
            locationContent(
                modifier = Modifier
                    .fillMaxWidth()
                    .constrainAs(
                        ref = locationDeviceBlockRef,
                        constrainBlock = remember(buttonRef) {
                            ButtonTopConstraintBlock(buttonRef)
                        }
                    ),
                measurables = measurables,
                location = location,
                onAction = onAction,
            )

            // Pinned to the parent bottom and sized to its content; the location block above takes
            // the remaining height.
            PelneTroDoubleButtonDock(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .constrainAs(
                        ref = buttonRef,
                        constrainBlock = ParentBottomConstraintBlock,
                    ),
                primaryButtonContent = {
                    PrimaryButtonContent(
                        text = text,
                        enabled = enabled,
                        onClick = onPrimaryClick,
                    ).renderPrimaryButton()
                },
                secondaryButtonContent = {
                    SecondaryButtonContent(onSecondaryClick).renderSecondaryButton()
                },
            )
        }

        // Keyed on scope and channel, so one action instance is reused while those stay the same.
        val copyConstraint = remember(scope, channel) {
            ConstraintSetSnapshotAction(scope, state, lastState, channel)
        }
        // Runs after each successful composition and snapshots the constraints built above.
        SideEffect(effect = copyConstraint)
    }
}
