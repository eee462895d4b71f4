/*
 * Composes the same screen body as the conditional version: a location list constrained above a
 * two-button dock, plus a spinner and an error alert shown by two boolean states. Before
 * composing, it marks the composition source as content if the source is still unknown. After
 * composing, it always registers a ConstraintLayoutSideEffect. That effect receives the scope
 * together with the text size cache, the dirty flag and the text size change channel, so those
 * shared states are handed on after each applied composition.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import kotlinx.coroutines.channels.Channel

class ConstraintLayoutBodyWithSideEffect(
    private val composition: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val currentTextSizeChanged: Channel<Unit>,
    private val textSizeCache: MutableState<TextUnit?>,
    private val isDirty: MutableState<Boolean>,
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
        // Only the Unknown value is replaced; a source already set to something else is left as it
        // is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting before createRefs gives fresh header and footer refs on every composition.
        scope.reset()
        val (header, footer) = scope.createRefs()

        val modifier = Modifier.fillMaxWidth()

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
        if (dialogFlag.getDialogFlag()) {
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.setting_connection_dialog_spinner_connect_label),
                block = ClearFlagAction(dialogFlag)
            )
        }
        // Dismissing goes through HideSheetAction with errorDialogOn, while the negative button is
        // handled by PopBackStackAction, which receives only controller.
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
        // Unlike the conditional version there is no hash check: the effect is registered on every
        // composition and runs after it is applied, once the children have added their constraints
        // to scope.
        SideEffect(
            ConstraintLayoutSideEffect(
                scope,
                textSizeCache,
                isDirty,
                currentTextSizeChanged
            )
        )
    }
}
