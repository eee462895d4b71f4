/*
 * Defines the Parcelable setup steps, which let a step travel in an Intent or Bundle, and a
 * StepNode contract for moving through a list of them. Each SetupLockSteps variant carries a
 * nullable CapabilitiesInput; the door position sensor variants also carry a
 * DeterminatorSelection.
 */
package com.brabefen.luna.ui.setup.setupLock

import android.os.Parcelable
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.setup.determinator.DeterminatorSelection
import kotlinx.parcelize.Parcelize

/** One screen of a setup flow, in the order the flow shows them. */
interface SetupSteps : Parcelable

/** A position in a list of setup steps. */
interface StepNode {
    /**
     * Only getNext is nullable, and setNext also takes null, so the next link can be empty while
     * the current and previous steps are always non-null.
     */
    fun getCurrent(): SetupSteps
    fun getPrevious(): SetupSteps
    fun getNext(): SetupSteps?
    fun setNext(value: SetupSteps?)
}

/** The installation steps of a lock setup, each opened by InstallationInstructionsGroup. */
sealed class SetupLockSteps : SetupSteps {
    @Parcelize
    data class LockInstallationSteps(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    /**
     * SetupLockActivity opens this step after the install guide returns RESULT_OPEN_LINK.
     */
    @Parcelize
    data class LockInstallInstructionsWebView(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    @Parcelize
    data class DoorSenseInstallationSteps(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    @Parcelize
    data class DoorsenseInstallInstructionsWebView(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    /**
     * Two instances are equal only if both the input and the DeterminatorSelection are equal,
     * because these are data classes.
     */
    @Parcelize
    data class DoorPositionSensorInstallationSteps(
        val doorPositionSensorCapabilitiesInput: CapabilitiesInput?,
        val determinatorSelection: DeterminatorSelection
    ) : SetupLockSteps()

    @Parcelize
    data class DoorPositionSensorInstallInstructionsWebView(
        val doorPositionSensorCapabilitiesInput: CapabilitiesInput?,
        val determinatorSelection: DeterminatorSelection
    ) : SetupLockSteps()

    @Parcelize
    data class UnityInstallationInstructionsSteps(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    @Parcelize
    data class UnityInstallationInstallationWebViewSteps(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    @Parcelize
    data class UnityModuleRegistrationConfirmationInstructions(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()

    @Parcelize
    data class UnityModuleRegistrationConfirmationWebView(val capabilitiesInput: CapabilitiesInput?) : SetupLockSteps()
}
