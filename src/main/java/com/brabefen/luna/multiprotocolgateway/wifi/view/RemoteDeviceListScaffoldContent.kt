/*
 * Assembles the remote device screen as a Scaffold whose top bar holds the left button and whose
 * body is ScreenBodyContent laid out with the Scaffold's padding. The class only routes state:
 * errorState and onLeftClick go to the bar, and every other MutableState goes to the body.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.windowactuators.model.BannerState
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub

internal class RemoteDeviceListScaffoldContent(
    private val onLeftClick: () -> Unit,
    private val errorState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val bridges: MutableState<List<Bridge>>,
    private val hubs: MutableState<List<WindowActuatorHub>>,
    private val selectedDeviceId: MutableState<String>,
    private val viewModel: LockConnectToRemoteDeviceViewModel,
    private val navController: NavController,
    private val bannerState: MutableState<BannerState>
) {
    @Composable
    fun drawScaffold() {
        // paddingValues reserves the top bar's space; the body applies it in its spinner and list
        // branches.
        Scaffold(
            topBar = {
                LeftButtonLambda(onLeftClick, errorState).renderLeftButton()
            }
        ) { paddingValues ->
            ScreenBodyContent(
                loadingState,
                bridges,
                hubs,
                selectedDeviceId,
                viewModel,
                navController,
                bannerState
            ).drawScreenBody(paddingValues)
        }
    }
}
