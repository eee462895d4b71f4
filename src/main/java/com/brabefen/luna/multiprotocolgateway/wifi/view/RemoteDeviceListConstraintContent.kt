/*
 * Lays out the remote device list inside a ConstraintLayoutScope supplied by the caller, with a
 * LazyColumn above a button dock that holds the confirm button. The list runs from a top spacing
 * down to the dock's reference, so the dock's position sets the list's height. The device lists,
 * the selected id and the banner state are passed as shared MutableState objects to the row
 * content and the button content.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.windowactuators.model.BannerState
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

internal class RemoteDeviceListConstraintContent(
    private val constraintScope: ConstraintLayoutScope,
    private val selectedDeviceId: MutableState<String>,
    private val viewModel: LockConnectToRemoteDeviceViewModel,
    private val bridges: MutableState<List<Bridge>>,
    private val hubs: MutableState<List<WindowActuatorHub>>,
    private val navController: NavController,
    private val bannerState: MutableState<BannerState>
) {

    @Composable
    fun drawContent() {
        with(constraintScope) {
            // createRefs is a member of the scope, so it only works inside this with block;
            // listRef and buttonRef link the two constrainAs calls.
            val (listRef, buttonRef) = createRefs()
            val top = MainTheme.dimens.spacing20
            // The list's bottom is anchored to the dock rather than the parent, so the list ends
            // where the button begins.
            val bottom = buttonRef

            remember(top, bottom) {
                TopAndHeightConstraints(top, bottom)
            }.let { listConstraints ->
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .constrainAs(listRef, listConstraints),
                    content = remember(
                        selectedDeviceId,
                        viewModel
                    ) {
                        // Bridges and hubs are not keys, so the remembered content keeps the same
                        // holder objects; only a new selectedDeviceId holder or viewModel rebuilds
                        // it.
                        LazyColumnContent(
                            bridges,
                            selectedDeviceId,
                            viewModel,
                            hubs
                        )
                    }
                )
            }


            remember {
                // The dock's constraints come from one shared instance, remembered once with no
                // keys.
                BottomToParentConstraints.instance
            }.let { buttonConstraints ->
                PelneTroButtonDock(
                    Modifier.constrainAs(buttonRef, buttonConstraints)
                ) {
                    ConfirmButtonContent(
                        viewModel,
                        navController,
                        selectedDeviceId,
                        bannerState
                    ).composeButton()
                }
            }
        }
    }
}
