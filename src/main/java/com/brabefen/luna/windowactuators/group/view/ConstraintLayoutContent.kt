/*
 * Supplies the composable content of a constraint layout for two screens. One is a device list
 * above a save dock with a loading overlay; the other is a selected-devices view with either a
 * placeholder and confirm dock or a list and done dock. Each run writes the recompose trigger,
 * marks the composition source as Content if it is still Unknown, resets the scope, creates refs
 * and constrains children. A closing side effect snapshots the scope's constraint set, stores the
 * first snapshot in both set states and sends later ones through the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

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
     * Refs and constraints made here are registered on the given scope, and the side effect at the
     * end reads them back from that scope's container object.
     */
    @Composable
    override fun invoke() {
        // Trigger the state recomposition
        recomposeTrigger.value = Unit
        // Set the compositionSource to Content if it is unknown
        if (compositionSource.value == CompositionSource.Unknown) {
            // Only an Unknown source is overwritten, and any other value set elsewhere is kept.
            compositionSource.value = CompositionSource.Content
        }
        // Clears what the previous pass put into the scope, so the refs and constraints below are
        // built afresh instead of being added to old ones.
        scope.reset()
        // Create the constraint layout references
        val (deviceList, saveButton) = scope.createRefs()
        // Device list constraints
        LazyColumn(
            modifier = with(scope) {
                Modifier.constrainAs(
                    deviceList,
                    remember(saveButton, bottomMargin) {
                        // Rebuilt only when the dock ref or the margin changes; otherwise the same
                        // constraint object is reused across passes.
                        FillBetweenConstraints(saveButton, bottomMargin)
                    }
                )
            },
            content = remember(onAllDevicesSelectedChanged, unknownLocationName, onActuatorSelectionChanged) {
                // The state holders are passed whole and are not keys, so changing their values
                // does not create a new content object.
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
            // Composed after the list and dock, and only while the processing check on
            // isProcessingState holds.
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.pelnetro_component_loading),
            )
        }
        SideEffect(
            remember(scope, constraintSetChannel) {
                // Remembered per scope and channel. Each run after a composition snapshots the
                // scope and either stores the set or sends it down the channel.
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

/**
 * Follows the same layout steps as ConstraintLayoutContent, but is called through operator invoke
 * and picks one of two layouts depending on whether the selected devices are empty.
 */
class SelectedDevicesLayoutContent(
    private val recomposed: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val currentSet: MutableState<RawConstraintSet?>,
    private val sentSet: MutableState<RawConstraintSet?>,
    private val bottomMargin: Dp,
    private val onCheckedChange: (Boolean) -> Unit,
    private val title: String,
    private val onRefresh: () -> Unit,
    private val selectedState: MutableState<Any?>,
    private val checkedState: MutableState<Boolean>,
    private val onConfirm: () -> Unit,
    private val onDone: () -> Unit,
    private val doneEnabled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        recomposed.value = Unit
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        // Reset the refs
        scope.reset()

        // An empty selection shows an icon and message above a dock with the confirm button;
        // otherwise the device list sits above a dock with the done button.
        if (selectedDevices(selectedState).isEmpty()) {
            // The ref named iText goes to the button dock, not the message text, and the icon
            // column is constrained against it.
            val (iIcon, iText) = scope.createRefs()
            val iconConstraint = remember(iText, bottomMargin) {
                CenteredBelowConstraint(iText, bottomMargin)
            }
            // The column aligns to Start, but each child centers itself with
            // align(CenterHorizontally).
            Column(
                modifier = with(scope) {
                    Modifier.constrainAs(iIcon, iconConstraint)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroIcon(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = iconTopPadding)
                        .height(MainTheme.dimens.spacing64)
                        .width(MainTheme.dimens.spacing64),
                    imageResource = Icons.DEVICE_WA_GROUP
                )

                PelneTroLabelSmallText(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = MainTheme.dimens.spacing32),
                    text = stringResource(R.string.wa_actuator_group_native_ps_no_windows),
                    color = MainTheme.colors.contentSecondary
                )
            }

            PelneTroButtonDock(
                modifier = with(scope) {
                    Modifier.constrainAs(iText, BottomCenterConstraint)
                }
            ) {
                PrimaryButtonContent(
                    onClick = onConfirm
                ).PrimaryButtonContent()
            }
        } else {

            val (iDeviceList, iButton) = scope.createRefs()
            // Keyed on the dock ref and the margin like the list constraint in
            // ConstraintLayoutContent, but built with FillBelowConstraint.
            val listConstraint = remember(iButton, bottomMargin) {
                FillBelowConstraint(iButton, bottomMargin)
            }
            // checkedState and selectedState are handed over as holders and are not keys, so only
            // a new listener, title or refresh action rebuilds the content.
            val deviceListContent = remember(onCheckedChange, title, onRefresh) {
                DeviceListContent(
                    onCheckedChange = onCheckedChange,
                    checkedState = checkedState,
                    selectedState = selectedState,
                    title = title,
                    onRefresh = onRefresh
                )
            }
            LazyColumn(
                modifier = with(scope) {
                    Modifier.constrainAs(iDeviceList, listConstraint)
                }
            ) {
                deviceListContent.addItems(this)
            }

            PelneTroButtonDock(
                modifier = with(scope) {
                    Modifier.constrainAs(iButton, BottomCenterConstraints)
                }
            ) {
                // The done button gets the doneEnabled holder itself rather than its current
                // value.
                PrimaryButton(
                    onClick = onDone,
                    enabled = doneEnabled
                ).PrimaryButton()
            }
        }

        // Store the first constraint set directly, send later ones through the channel
        SideEffect {
            // Takes a clone of the scope's container object, so the set that is kept or sent stays
            // apart from the scope the next pass resets and refills.
            val parsedSet = RawConstraintSet(scope.containerObject.clone())
            // On the first pass both states are null, so the else branch stores the set in both.
            // Later passes find both states set and send the snapshot instead; trySend does not
            // suspend, so delivery depends on the channel having room.
            if (currentSet.value != null && sentSet.value != null) {
                channel.trySend(parsedSet)
            } else {
                currentSet.value = parsedSet
                sentSet.value = currentSet.value
            }
        }
    }
}
