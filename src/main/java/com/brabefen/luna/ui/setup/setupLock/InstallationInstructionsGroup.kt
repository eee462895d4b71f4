/*
 * Turns the current lock-setup step into the Intent that opens its installation guide, which is
 * either a native instruction screen or a web-view page, and records a metrics event for each step
 * it handles. getIntent checks the step's concrete type, logs the matching event, and hands off to
 * one private builder per step type. Builders read device IDs from the step itself; the class's
 * own capabilitiesInput feeds only the metrics call. Door position sensor steps pick their guide
 * variant from the step's determinator selection, and any unhandled step logs a failure and routes
 * to a main screen.
 */
package com.brabefen.luna.ui.setup.setupLock

import android.content.Intent

import com.brabefen.luna.analytics.setupLockFlowMetrics.KibanaEventOutcome
import com.brabefen.luna.analytics.setupLockFlowMetrics.LockSetupStepEventType
import com.brabefen.luna.analytics.setupLockFlowMetrics.SetupLockStepsMetrics
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import com.brabefen.luna.model.setup.determinator.ValueParameter
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.ui.setup.InstallationInstructionActivity
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.DoorPositionSensorInstallInstructionsWebView
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.DoorPositionSensorInstallationSteps
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.DoorSenseInstallationSteps
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.DoorsenseInstallInstructionsWebView
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.LockInstallInstructionsWebView
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.LockInstallationSteps
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.UnityInstallationInstallationWebViewSteps
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.UnityInstallationInstructionsSteps
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.UnityModuleRegistrationConfirmationInstructions
import com.brabefen.luna.ui.setup.setupLock.SetupLockSteps.UnityModuleRegistrationConfirmationWebView
import com.brabefen.luna.utils.InstallInstructionsType

class InstallationInstructionsGroup(val activity: SetupLockActivity, val capabilitiesInput: CapabilitiesInput) {
    /**
     * Step types are tested in order with is checks, so each branch smart-casts currentNode for
     * its builder; the first matching branch returns, and only a step matching none of them gets
     * past the chain.
     */
    fun getIntent(currentNode: SetupSteps): Intent {
        if (currentNode is LockInstallationSteps) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPLOCKINSTALLATIONINSTRUCTIONS)
            return createLockInstallationIntent(currentNode)
        } else if (currentNode is LockInstallInstructionsWebView) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPLOCKINSTALLATIONWEBVIEWGUIDE)
            return createLockWebViewIntent(currentNode)
        } else if (currentNode is DoorPositionSensorInstallationSteps) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AG_LOCK_SETUP_STEP_DOOR_POSITION_SENSOR_INSTALLATION_INSTRUCTIONS)
            return createDoorPositionSensorInstallationIntent(currentNode)
        } else if (currentNode is DoorPositionSensorInstallInstructionsWebView) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AG_LOCK_SETUP_STEP_DOOR_POSITION_SENSOR_INSTALLATION_WEBVIEW_GUIDE)
            return createDoorPositionSensorWebViewIntent(currentNode)
        } else if (currentNode is DoorSenseInstallationSteps) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPDOORSENSEINSTALLINSTRUCTIONS)
            return createDoorSenseInstallationIntent(currentNode)
        } else if (currentNode is DoorsenseInstallInstructionsWebView) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPDOORSENSEINSTALLATIONWEBVIEWGUIDE)
            return createDoorSenseWebViewIntent(currentNode)
        } else if (currentNode is UnityInstallationInstructionsSteps) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPLOCKINSTALLATIONWEBVIEWGUIDE)
            return createUnityModuleInstallationIntent(currentNode)
        } else if (currentNode is UnityInstallationInstallationWebViewSteps) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPLOCKINSTALLATIONWEBVIEWGUIDE)
            return createUnityModuleInstallationWebViewIntent(currentNode)
        } else if (currentNode is UnityModuleRegistrationConfirmationInstructions) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPMODULEREGISTRATIONCONFIRMATION)
            return createUnityModuleRegistrationIntent(currentNode)
        } else if (currentNode is UnityModuleRegistrationConfirmationWebView) {
            logStepStatus(KibanaEventOutcome.SUCCESS, LockSetupStepEventType.AGLOCKSETUPSTEPMODULEINSTALLATIONINSTRUCTIONSWEBVIEWGUIDE)
            return createUnityModuleRegistrationWebViewIntent(currentNode)
        } else {
            // An unmatched step is logged as a failed, undefined step but is not raised as an
            // error; the method still returns an Intent below.
            logStepStatus(KibanaEventOutcome.FAILED, LockSetupStepEventType.LOCKSETUPSTEPUNDEFINED)
        }
        // The fallback destination depends on the new-dashboard feature flag: HomeActivity when it
        // is enabled, otherwise KeychainActivity.
        return if (AppFeaturesModel.isEnableNewDashboard()) Intent(activity, HomeActivity::class.java)
        else Intent(activity, KeychainActivity::class.java)
    }

    /**
     * Every event carries the class-level capabilitiesInput, not the one held by the step, so
     * metrics describe the device this group was built with.
     */
    private fun logStepStatus(kibanaEventOutcome: KibanaEventOutcome, lockSetupStepEventType: LockSetupStepEventType) {
        SetupLockStepsMetrics.setupLockStatus(lockSetupStepEventType, kibanaEventOutcome, capabilitiesInput)
    }

    /**
     * Opens the native instruction screen for the lock, passing the step's device ID and serial
     * number; both become null when the step has no capabilitiesInput. 230 is the same fixed value
     * that every builder in this class passes.
     */
    private fun createLockInstallationIntent(setupLockSteps: LockInstallationSteps): Intent {
        return InstallationInstructionActivity.createIntent(activity, InstallInstructionsType.LockInstallInstructions,
                setupLockSteps.capabilitiesInput?.universalDeviceID, setupLockSteps.capabilitiesInput?.serialNumber, 230)
    }

    /**
     * Same shape as the lock builder, but it selects the DoorSense instruction type.
     */
    private fun createDoorSenseInstallationIntent(setupLockSteps: DoorSenseInstallationSteps): Intent {
        return InstallationInstructionActivity.createIntent(activity, InstallInstructionsType.DoorSenseInstallInstructions,
                setupLockSteps.capabilitiesInput?.universalDeviceID, setupLockSteps.capabilitiesInput?.serialNumber, 230)
    }

    private fun createDoorPositionSensorInstallationIntent(setupLockSteps: DoorPositionSensorInstallationSteps): Intent {
        // The instruction variant depends on the sensor's determinator selection, whereas the
        // other steps use a fixed type.
        val installInstructionsType = determineInstallInstructionsType(setupLockSteps.determinatorSelection);

        // No universal device ID is passed here; only the serial number from the sensor's own
        // capabilities, not the lock's, identifies the device.
        return InstallationInstructionActivity.createIntent(activity, installInstructionsType, null,
            setupLockSteps.doorPositionSensorCapabilitiesInput?.serialNumber, 230
        );
    }

    /**
     * Web-view builders also pass hostHardwareID, which the native instruction-screen builders
     * never receive.
     */
    private fun createLockWebViewIntent(setupLockSteps: LockInstallInstructionsWebView): Intent {
        return DeviceInstallationWebviewActivity.createIntent(activity, setupLockSteps.capabilitiesInput?.universalDeviceID,
                setupLockSteps.capabilitiesInput?.serialNumber, setupLockSteps.capabilitiesInput?.hostHardwareID, 230, InstallInstructionsType.LockInstallInstructions)
    }

    private fun createDoorSenseWebViewIntent(setupLockSteps: DoorsenseInstallInstructionsWebView): Intent {
        return DeviceInstallationWebviewActivity.createIntent(activity, setupLockSteps.capabilitiesInput?.universalDeviceID,
                setupLockSteps.capabilitiesInput?.serialNumber, setupLockSteps.capabilitiesInput?.hostHardwareID, 230, InstallInstructionsType.DoorSenseInstallInstructions)
    }

    /**
     * Unlike the native sensor builder, this one passes the sensor's universal device ID, and the
     * host hardware ID slot is null; the variant comes from the same determinator mapping.
     */
    private fun createDoorPositionSensorWebViewIntent(setupLockSteps: DoorPositionSensorInstallInstructionsWebView): Intent {
        return DeviceInstallationWebviewActivity.createIntent(activity,
            setupLockSteps.doorPositionSensorCapabilitiesInput?.universalDeviceID,
                setupLockSteps.doorPositionSensorCapabilitiesInput?.serialNumber, null, 230, determineInstallInstructionsType(setupLockSteps.determinatorSelection))
    }

    /**
     * Native screen for Unity module installation, built from the step's own capabilitiesInput in
     * the same way as the lock builder.
     */
    private fun createUnityModuleInstallationIntent(setupLockSteps: UnityInstallationInstructionsSteps): Intent {
        return InstallationInstructionActivity.createIntent(activity, InstallInstructionsType.UnityModuleInstallInstructions,
                setupLockSteps.capabilitiesInput?.universalDeviceID, setupLockSteps.capabilitiesInput?.serialNumber, 230)
    }

    /**
     * Web-view counterpart of the Unity installation builder, passing the same three identifiers
     * as the lock web view.
     */
    private fun createUnityModuleInstallationWebViewIntent(setupLockSteps: UnityInstallationInstallationWebViewSteps): Intent {
        return DeviceInstallationWebviewActivity.createIntent(activity, setupLockSteps.capabilitiesInput?.universalDeviceID,
                setupLockSteps.capabilitiesInput?.serialNumber, setupLockSteps.capabilitiesInput?.hostHardwareID, 230, InstallInstructionsType.UnityModuleInstallInstructions)
    }


    /**
     * The registration-confirmation steps use the same instruction type for the web-view and
     * native variants; only the destination activity differs.
     */
    private fun createUnityModuleRegistrationWebViewIntent(setupLockSteps: UnityModuleRegistrationConfirmationWebView):
            Intent {
        return DeviceInstallationWebviewActivity.createIntent(activity,
                setupLockSteps.capabilitiesInput?.universalDeviceID, setupLockSteps.capabilitiesInput?.serialNumber,
                setupLockSteps.capabilitiesInput?.hostHardwareID, 230,
                InstallInstructionsType.UnityModuleRegistrationConfirmation)
    }

    private fun createUnityModuleRegistrationIntent(setupLockSteps: UnityModuleRegistrationConfirmationInstructions):
            Intent {
        return InstallationInstructionActivity.createIntent(activity,
                InstallInstructionsType.UnityModuleRegistrationConfirmation,
                setupLockSteps.capabilitiesInput?.universalDeviceID, setupLockSteps.capabilitiesInput?.serialNumber,
                230)
    }

    /**
     * Maps the determinator selection to a sensor guide: a Setting whose value is TILT gives the
     * tilt guide, and one whose value is MAGNET gives the magnet guide.
     */
    private fun determineInstallInstructionsType(determinatorSelection: DeterminatorSelection):
            InstallInstructionsType {
        return when {
            // The is check comes first so that the value access that follows is smart-cast to
            // Setting.
            determinatorSelection is DeterminatorSelection.Setting && determinatorSelection.value == ValueParameter.TILT -> {
                InstallInstructionsType.DpsTiltInstallInstructions
            }

            determinatorSelection is DeterminatorSelection.Setting && determinatorSelection.value == ValueParameter.MAGNET -> {
                InstallInstructionsType.DpsMagnetInstallInstructions
            }

            else -> {
                // Any other selection, whether a Setting with another value or a selection of
                // another kind, falls back to the unrecognized-device guide and does not fail.
                InstallInstructionsType.UnrecognizedDeviceInstallInstructions
            }
        }
    }
}
