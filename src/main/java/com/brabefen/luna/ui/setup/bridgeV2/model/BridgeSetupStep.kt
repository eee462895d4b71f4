package com.brabefen.luna.ui.setup.bridgeV2.model

/**
 * One step of the bridge setup flow. A screen hands the step it finished back to the activity's
 * view model, which answers with the next step; the optional action, error and URL say how the
 * screen ended (null while the user has not chosen).
 */
sealed class BridgeSetupStep {

    data class CheckPermission(
        val bridgeSetupType: BridgeSetupType,
        val action: CheckPermissionAction?,
        val isEmbedded: Boolean,
    ) : BridgeSetupStep()

    data class BridgeSetupIntro(val bridgeSetupType: BridgeSetupType) : BridgeSetupStep()

    data class BridgeSetupInstallInstruction(
        val bridgeSetupType: BridgeSetupType,
        val action: InstallInstructionAction?,
        val url: String?,
    ) : BridgeSetupStep()

    data class BridgeSetupProvision(val bridgeSetupType: BridgeSetupType) : BridgeSetupStep()

    data class BridgeSetupScanDevices(
        val bridgeSetupType: BridgeSetupType,
        val errorType: BridgeErrorType?,
    ) : BridgeSetupStep()

    data class BridgeSetupChooseLock(
        val bridgeSetupType: BridgeSetupType,
        val errorType: BridgeErrorType?,
    ) : BridgeSetupStep()

    data class BridgeSetupRegister(
        val bridgeSetupType: BridgeSetupType,
        val errorType: BridgeErrorType?,
    ) : BridgeSetupStep()

    data class BridgeBluetoothTestSignal(val bridgeSetupType: BridgeSetupType) : BridgeSetupStep()

    data class ErrorState(
        val bridgeSetupType: BridgeSetupType,
        val error: BridgeErrorType?,
        val action: BridgeErrorAction?,
    ) : BridgeSetupStep()

    data class OpenLink(val bridgeSetupType: BridgeSetupType, val url: String) : BridgeSetupStep()

    data class NoDeviceMultiDeviceBridgeGetHelp(val bridgeSetupType: BridgeSetupType) : BridgeSetupStep()

    data class Finish(val bridgeSetupType: BridgeSetupType) : BridgeSetupStep()

    /** The user asked to leave; [confirmed] once the quit dialog is accepted. */
    data class CancellationRequested(val step: BridgeSetupStep, val confirmed: Boolean) : BridgeSetupStep()

    data object Cancel : BridgeSetupStep()

    data object Canceled : BridgeSetupStep()
}
