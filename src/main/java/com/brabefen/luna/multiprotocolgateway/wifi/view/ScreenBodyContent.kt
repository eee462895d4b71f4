/*
 * Picks one of three bodies from the shared state: a centred loading spinner, an empty-list view,
 * or the constrained device list with its confirm button. Loading is checked first, so no list is
 * shown while loading is true. The empty view appears only when both bridges and hubs are empty.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.windowactuators.model.BannerState
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.pelnetro.design.composables.PelneTroProgressSpinner

internal class ScreenBodyContent(
    private val loadingState: MutableState<Boolean>,
    private val bridges: MutableState<List<Bridge>>,
    private val hubs: MutableState<List<WindowActuatorHub>>,
    private val selectedDeviceId: MutableState<String>,
    private val viewModel: LockConnectToRemoteDeviceViewModel,
    private val navController: NavController,
    private val bannerState: MutableState<BannerState>
) {
    @Composable
    fun drawScreenBody(paddingValues: PaddingValues) {
        if (loadingState.value) {
            // The padding keeps the spinner clear of the top bar, and the spinner is centred
            // within the remaining full size.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PelneTroProgressSpinner(label = stringResource(R.string.common_loading))
            }
        } else if (bridges.value.isEmpty() && hubs.value.isEmpty() && !loadingState.value) {
            // If bridges is empty and hubs holds one hub, control falls through to the list
            // branch. Only when both lists are empty, and loading is false, is this view shown.
            EmptyRemoteDeviceList(modifier = Modifier.fillMaxSize())
        } else {
            ConstraintLayout(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
            ) {
                // Here this is the ConstraintLayoutScope; the content creates its refs in it, so
                // it must be built inside this lambda.
                RemoteDeviceListConstraintContent(
                    this,
                    selectedDeviceId,
                    viewModel,
                    bridges,
                    hubs,
                    navController,
                    bannerState
                ).drawContent()
            }
        }
    }
}
