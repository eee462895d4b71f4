package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

/**
 * Holds no state of its own. showDialog, errorText and isBusy belong to the caller and go
 * unchanged to both the top bar and the body, so a write from either side recomposes the other.
 */
class DisconnectScreenContent(
    private val deviceType: AAEDeviceType,
    private val navController: NavController,
    private val showDialog: MutableState<Boolean>,
    private val model: WADeviceSettingsViewModel,
    private val deviceName: String,
    private val deviceAddress: String,
    private val errorText: MutableState<String>,
    private val isBusy: MutableState<Boolean>,
) {

    @Composable
    fun renderContent() {

        // The body receives the Scaffold's paddingValues so its content sits below the top bar.
        Scaffold(
            topBar = {
                DisconnectTopBar(
                    deviceType = deviceType,
                    navController = navController,
                    showDialog = showDialog
                ).topBar()
            },
            content = { paddingValues: PaddingValues ->
                DisconnectScreenBody(
                    deviceType = deviceType,
                    model = model,
                    deviceName = deviceName,
                    deviceAddress = deviceAddress,
                    showDialog = showDialog,
                    errorText = errorText,
                    isBusy = isBusy
                ).Content(paddingValues)
            }
        )
    }
}
