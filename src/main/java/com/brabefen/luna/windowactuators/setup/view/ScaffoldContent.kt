/*
 * Builds the setup guide's screen frame as a Material Scaffold, with a TopBarContent bar above a
 * ScreenBodyContent body. The class keeps only the state holders, callbacks and view model it is
 * given, and hands the same MutableState objects to both parts. A value written by one part is
 * therefore read by the other on recomposition; for example, the top bar's close icon sets the
 * quit flag that the body's dialog reads. content() must be called from a composable context.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

/**
 * Holds no state of its own; each MutableState here belongs to the caller and is shared by
 * reference.
 */
internal class ScaffoldContent(
    private val currentStep: MutableState<HubSetupStep>,
    private val deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val scanInfo: MutableState<ModuleRegisterInstructionsInfo>,
    private val showQuitDialog: MutableState<Boolean>,
    private val onQuit: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val model: WindowActuatorSetupHubViewModel,
    private val contentText: String?,
    private val showPermissionDialog: MutableState<Boolean>
) {

    @Composable
    fun content() {
        // The body receives the Scaffold's inner padding through it, so its layout is not drawn
        // under the top bar.
        Scaffold(
            topBar = {
                TopBarContent(
                    currentStep = currentStep,
                    deviceFoundInfo = deviceFoundInfo,
                    removeBatteryInfo = removeBatteryInfo,
                    pressHubInfo = pressHubInfo,
                    scanInfo = scanInfo,
                    showQuitDialog = showQuitDialog
                ).topBar()
            },
            content = {
                ScreenBodyContent(
                    onQuit = onQuit,
                    launcher = launcher,
                    model = model,
                    currentStep = currentStep,
                    deviceFoundInfo = deviceFoundInfo,
                    removeBatteryInfo = removeBatteryInfo,
                    pressHubInfo = pressHubInfo,
                    scanInfo = scanInfo,
                    contentText = contentText,
                    showQuitDialog = showQuitDialog,
                    showPermissionDialog = showPermissionDialog
                ).screenContent(it)
            }
        )
    }
}
