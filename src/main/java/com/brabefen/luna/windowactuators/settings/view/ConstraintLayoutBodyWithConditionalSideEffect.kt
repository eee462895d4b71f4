/*
 * Lays out a location list above a two-button dock inside a ConstraintLayoutScope, and overlays a
 * progress spinner or an error alert, each driven by its own boolean state. Every invocation
 * writes the composition state, resets the scope, creates the header and footer refs and composes
 * the children with constrainAs. It then compares the scope's helpers hash with the value taken
 * before composing, and only a changed hash registers the caller's sideEffect.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

class ConstraintLayoutBodyWithConditionalSideEffect(
    private val composition: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val sideEffect: () -> Unit,
    private val selectedLocation: MutableState<UniversalDeviceLocation?>,
    private val controller: NavController,
    private val locationList: MutableState<List<UniversalDeviceLocation>>,
    private val onAddDevice: () -> Unit,
    private val dialogFlag: MutableState<Boolean>,
    private val errorDialogOn: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        composition.value = Unit
        // Hash of the helpers before composing, to detect changes afterwards.
        val helpersHashCode = scope.helpersHashCode
        // The reset comes after the hash is read and before createRefs, so the refs are handed out
        // afresh on each composition instead of following on from the previous one.
        scope.reset()
        val (header, footer) = scope.createRefs()

        val modifier = Modifier.fillMaxWidth()

        // The list's constraints are built from the footer ref, so the list is placed relative to
        // the dock even though the dock is composed after it.
        val belowHeaderConstraints = BelowHeaderConstraints(footer)
        LocationListWithHeader(
            modifier = with(scope) { (modifier).constrainAs(header, belowHeaderConstraints) },
            locationList = locationList.getLocationList(),
            selectedLocation = selectedLocation.getSelectedLocation(),
            onLocationSelected = LocationSelectionHandler(selectedLocation)
        )
        PelneTroDoubleButtonDock(
            modifier = with(scope) { (Modifier.fillMaxWidth()
                    .wrapContentHeight()).constrainAs(footer,
                BottomConstraints.Instance) },
            primaryButtonContent = OutlinedSaveButtonContent(onAddDevice),
            secondaryButtonContent = SecondaryButtonContent(controller)
        )
        // The two dialog checks are independent, so with both flags true the spinner and the alert
        // are composed together.
        if (dialogFlag.getDialogFlag()) {
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.setting_connection_dialog_spinner_connect_label),
                block = ClearFlagAction(dialogFlag)
            )
        }
        if (errorDialogOn.getErrorDialogOn()) {
            PelneTroAlertDialog(
                titleText = stringResource(R.string.setting_connection_dialog_add_error_title),
                descriptionText = stringResource(R.string.setting_connection_dialog_add_error_text),
                header = stringResource(R.string.error),
                negativeButtonText = stringResource(R.string.cancel),
                onDismissRequest = HideSheetAction(errorDialogOn),
                onNegativeButtonClick = PopBackStackAction(controller)
            )
        }
        // With an unchanged hash nothing is registered this time; otherwise sideEffect runs once
        // after this composition is applied, not while composing.
        if (scope.helpersHashCode != helpersHashCode) {
            // The helpers changed since the last composition.
            SideEffect(sideEffect)
        }
    }
}
