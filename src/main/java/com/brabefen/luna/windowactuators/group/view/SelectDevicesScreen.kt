/*
 * Shows the first step of creating a window group. SelectDevicesScreen asks the view model for the
 * system's actuators once and passes its state flow to the scaffold content. SelectDevicesLayout
 * turns each result into three pieces of local state: the actuator list, the select-all flag and
 * whether continue is enabled. A WindowActuatorListData result replaces all three, and a
 * CheckBoxState result refreshes only the two flags.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The first step of a new window group: the system's actuators to pick from. With no actuator in
 * the system, the screen offers to add devices instead.
 */
@Composable
fun SelectDevicesScreen(
    viewModel: NewWindowGroupViewModel,
    navController: NavController,
    finishScreen: () -> Unit,
    startAddDeviceActivity: () -> Unit,
) {
    // With the Unit key, the load runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getGroupListData()
    }
    val state = viewModel.viewState.collectAsState()
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The call builds a composable function from its arguments, and the trailing ()
            // invokes it at once. The State object itself is passed on, not its current value.
            SelectDevicesScaffoldContent(finishScreen, navController, startAddDeviceActivity, viewModel, state)()
        }
    }
}

/**
 * The actuators by location with a select-all row and the continue button, or, while the system
 * has none, the no-windows hint with the button that adds devices ([onClose]).
 */
@Composable
fun SelectDevicesLayout(
    modifier: Modifier,
    viewState: ViewModelResult<NewWindowGroupViewModel.ViewState>,
    onConfirmClick: () -> Unit,
    onClose: () -> Unit,
    onSelectAllChange: (Boolean) -> Unit,
    onDeviceSelectedChanged: () -> Unit,
) {
    // neverEqualPolicy makes every write count as a change. The view models flip isSelected on the
    // same list they send again, so an ordinary equality check would see an equal list and skip
    // the recomposition that shows the new check marks.
    val actuators = remember { mutableStateOf(listOf<WindowActuatorWrapInfo>(), neverEqualPolicy()) }
    val allSelected = remember { mutableStateOf(false) }
    val continueEnabled = remember { mutableStateOf(false) }
    // Other results, such as Processing or Failure, change nothing here. Since the list starts
    // empty, a failed first load leaves the no-windows view showing.
    LaunchedEffect(viewState) {
        val value = (viewState as? ViewModelResult.Success)?.value
        if (value is NewWindowGroupViewModel.ViewState.WindowActuatorListData) {
            actuators.value = value.list
            allSelected.value = value.isAllDevicesSelected
            continueEnabled.value = value.isContinueButtonEnabled
        } else if (value is NewWindowGroupViewModel.ViewState.CheckBoxState) {
            allSelected.value = value.isAllDevicesSelected
            continueEnabled.value = value.isContinueButtonEnabled
        }
    }
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // Empty covers both a system with no actuators and the time before the first list arrives.
        if (actuators.value.isEmpty()) {
            Column(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                PelneTroIcon(
                    modifier = Modifier
                        .padding(top = MainTheme.dimens.spacing64)
                        .height(MainTheme.dimens.spacing64)
                        .width(MainTheme.dimens.spacing64),
                    icon = Icons.DEVICE_WA_GROUP,
                )
                PelneTroLabelSmallText(
                    modifier = Modifier.padding(top = MainTheme.dimens.spacing32),
                    text = stringResource(R.string.wa_actuator_group_native_ps_no_windows),
                    color = MainTheme.colors.contentSecondary,
                )
            }
            // In this state the dock's button calls onClose, not onConfirmClick.
            PelneTroButtonDock { ConfirmButtonContent(onClick = onClose).ConfirmButtonContent() }
        } else {
            // This is resolved out here because the LazyColumn content block is not composable and
            // cannot call stringResource.
            val unknownLocation = stringResource(R.string.WA_settings_location)
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The call returns a function that takes the list scope, and that function is
                // applied to this scope at once.
                SelectDevicesListContent(onSelectAllChange, allSelected, actuators, unknownLocation, onDeviceSelectedChanged)(this)
            }
            // continueEnabled is passed as the MutableState itself, so the button reads it during
            // its own composition.
            PelneTroButtonDock { SelectDevicesContinueButton(onConfirmClick, continueEnabled).PrimaryButton() }
        }
    }
}
