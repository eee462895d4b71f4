package com.brabefen.luna.model.deviceResourceModel

/** Which installation and registration instructions a device's setup offers. */
data class InstallInstructionsModel(
    val lockSetup: Boolean,
    val doorSenseLockSetup: Boolean,
    val lockModuleSetup: Boolean,
    val lockModuleRegistrationSetup: Boolean,
    val moduleSetup: Boolean,
    /** HTML shown before setup starts, when the device has precautions. */
    val prepScreenOptions: String? = null,
) {
    val shouldShowLockInstallInstrBtn: Boolean get() = lockSetup
    val shouldShowDoorSenseInstallInstrBtn: Boolean get() = doorSenseLockSetup
    val shouldShowUnityModuleInstallInstrBtn: Boolean get() = lockModuleSetup
    val shouldShowModuleRegistrationInstructions: Boolean get() = lockModuleRegistrationSetup
    val shouldShowM2IRegisterInstructions: Boolean get() = moduleSetup
    val precautionSetupScreen: String? get() = prepScreenOptions
}
