package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

/**
 * Holds no state of its own. The disconnecting, image and confirmation states belong to the caller
 * and go unchanged to the top bar and the body, so a write from either side recomposes the other.
 */
class DisconnectScreenContent(
    private val deviceType: AAEDeviceType,
    private val navController: NavController,
    private val isDisconnectingState: MutableState<Boolean>,
    private val model: WADeviceSettingsViewModel,
    private val deviceId: String,
    private val deviceName: String?,
    private val productImageUrlState: MutableState<String>,
    private val isConfirmedState: MutableState<Boolean>,
) {

    @Composable
    fun renderContent() {

        // The body receives the Scaffold's paddingValues so its content sits below the top bar.
        Scaffold(
            topBar = {
                DisconnectTopBar(
                    deviceType = deviceType,
                    controller = navController,
                    isConfirmedState = isDisconnectingState
                ).topBar()
            },
            content = { paddingValues: PaddingValues ->
                DisconnectScreenBody(
                    deviceType = deviceType,
                    model = model,
                    deviceId = deviceId,
                    deviceName = deviceName.orEmpty(),
                    isDisconnectingState = isDisconnectingState,
                    productImageUrlState = productImageUrlState,
                    isConfirmedState = isConfirmedState
                ).Content(paddingValues)
            }
        )
    }
}
