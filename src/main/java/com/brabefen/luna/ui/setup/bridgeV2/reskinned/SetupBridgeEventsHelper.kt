/*
 * Maps a bridge setup step and a bridge type to the analytics event for page exposure, page
 * duration or one of three button clicks. Each public getter passes one lambda per step-and-type
 * case to selectFactory, which picks at most one of them. A case the getter leaves out comes back
 * as null. The exposure and click getters call the chosen lambda at once with their string
 * argument, while the duration getter returns the lambda so the caller can supply the Double
 * later. The object keeps no state, so calls need no order.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeAlreadyHaveLockEvents
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeCancriEvents
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeCoronadoEvents
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeScanningPageEvents
import com.brabefen.luna.analytics.setup.bridge.model.SetupBridgeVenusEvents
import com.brabefen.luna.constants.BridgeType

object SetupBridgeEventsHelper {
    // Picks the event factory for the given step and bridge type; null when none applies.
    fun <U, T> selectFactory(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
        onIntroStep: ((U) -> T)? = null,
        onInstallInstructionStepCancri: ((U) -> T)? = null,
        onInstallInstructionStepVenus: ((U) -> T)? = null,
        onBeginSetupStepCoronado: ((U) -> T)? = null,
        onBeginSetupStepCancri: ((U) -> T)? = null,
        onBeginSetupStepVenus: ((U) -> T)? = null,
        onScanningWifiStep: ((U) -> T)? = null
    ): ((U) -> T)? {
        // Both when expressions lack an else at the levels that must be exhaustive, so the
        // compiler requires every step, and every bridge type under BEGIN_SETUP, to be handled;
        // adding a constant stops the build until this code covers it. A null result comes either
        // from an else branch or from a lambda the caller left at its null default.
        return when (currentStep) {
            SetupBridgeSteps.INTRO ->
                when (bridgeType) {
                    // VENUS falls to the else branch here, so no intro event is produced for it
                    // even when onIntroStep is supplied.
                    BridgeType.CORONADO1, BridgeType.CORONADO2,
                    BridgeType.CORONADO3, BridgeType.CANCRI -> onIntroStep
                    else -> null
                }
            SetupBridgeSteps.INSTALLATION_INSTRUCTION ->
                when (bridgeType) {
                    // Coronado types reach the else branch and get null at this step.
                    BridgeType.CANCRI -> onInstallInstructionStepCancri
                    BridgeType.VENUS -> onInstallInstructionStepVenus
                    else -> null
                }
            SetupBridgeSteps.BEGIN_SETUP ->
                when (bridgeType) {
                    BridgeType.CORONADO1, BridgeType.CORONADO2,
                    BridgeType.CORONADO3 -> onBeginSetupStepCoronado
                    BridgeType.CANCRI -> onBeginSetupStepCancri
                    BridgeType.VENUS -> onBeginSetupStepVenus
                }
            // This step ignores bridgeType, so every type shares the same factory.
            SetupBridgeSteps.SCANNING_WIFI -> onScanningWifiStep
        }
    }

    /**
     * Returns null when no factory applies; otherwise returns the exposure event built from
     * description, which may itself be null.
     */
    fun getPageExposureEvent(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
        description: String?
    ): Event.PageViewEvent? {
        return selectFactory<String?, Event.PageViewEvent>(
            currentStep,
            bridgeType,
            onIntroStep = { SetupBridgeAlreadyHaveLockEvents.SetupBridgeAlreadyHaveLockExposure(it) },
            onInstallInstructionStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageExposure1(it) },
            onInstallInstructionStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageExposure1(it) },
            onBeginSetupStepCoronado = { SetupBridgeCoronadoEvents.SetupBridgeCoronadoExposure(it) },
            onBeginSetupStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageExposure2(it) },
            onBeginSetupStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageExposure2(it) },
            onScanningWifiStep = { SetupBridgeScanningPageEvents.SetupBridgeScanningForDeviceExposure(it) }
        )?.invoke(description)
    }

    /**
     * This getter does not invoke the factory, so the returned lambda builds the event from
     * whatever Double the caller passes later. For example, VENUS at BEGIN_SETUP returns a lambda
     * that makes SetupBridgeVenusPageDuration2 from that value.
     */
    fun getPageDurationEvent(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
    ): ((Double) -> Event.DurationEvent)? {
        return selectFactory<Double, Event.DurationEvent>(
            currentStep,
            bridgeType,
            onIntroStep = { SetupBridgeAlreadyHaveLockEvents.SetupBridgeAlreadyHaveLockDuration(it) },
            onInstallInstructionStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageDuration1(it) },
            onInstallInstructionStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageDuration1(it) },
            onBeginSetupStepCoronado = { SetupBridgeCoronadoEvents.SetupBridgeCoronadoDuration(it) },
            onBeginSetupStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageDuration2(it) },
            onBeginSetupStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageDuration2(it) },
            onScanningWifiStep = { SetupBridgeScanningPageEvents.SetupBridgeScanningForDeviceDuration(it) }
        )
    }

    /**
     * No Venus lambdas and no scanning lambda are passed, so VENUS at INSTALLATION_INSTRUCTION or
     * BEGIN_SETUP, and any type at SCANNING_WIFI, yield null. VENUS at INTRO is also null because
     * of the else branch in selectFactory.
     */
    fun getPrimaryButtonClickedEvent(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
        buttonName: String? = null
    ): Event.ClickEvent? {
        return selectFactory<String?, Event.ClickEvent>(
            currentStep,
            bridgeType,
            onIntroStep = { SetupBridgeAlreadyHaveLockEvents.SetupBridgeAlreadyHaveLockContinueClick(it) },
            onInstallInstructionStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageOkClick1(it) },
            onBeginSetupStepCoronado = { SetupBridgeCoronadoEvents.SetupBridgeCoronadoBeginClick(it) },
            onBeginSetupStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageBeginStpClick(it) },
        )?.invoke(buttonName)
    }

    /**
     * Only the scanning lambda is omitted, so SCANNING_WIFI yields null. The else branches in
     * selectFactory also make VENUS at INTRO and Coronado types at INSTALLATION_INSTRUCTION null.
     */
    fun getQuitButtonClickedEvent(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
        buttonName: String? = null
    ): Event.ClickEvent? {
        return selectFactory<String?, Event.ClickEvent>(
            currentStep,
            bridgeType,
            onIntroStep = { SetupBridgeAlreadyHaveLockEvents.SetupBridgeAlreadyHaveLockQuitClick(it) },
            onInstallInstructionStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageQuitClick1(it) },
            onInstallInstructionStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageQuitClick1(it) },
            onBeginSetupStepCoronado = { SetupBridgeCoronadoEvents.SetupBridgeCoronadoQuitClick(it) },
            onBeginSetupStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageQuitClick2(it) },
            onBeginSetupStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusPageQuitClick2(it) },
        )?.invoke(buttonName)
    }

    /**
     * Only BEGIN_SETUP lambdas are passed, so every other step yields null. At BEGIN_SETUP every
     * bridge type maps to a help-click event.
     */
    fun getTertiaryButtonClickedEvent(
        currentStep: SetupBridgeSteps,
        bridgeType: BridgeType,
        buttonName: String? = null
    ): Event.ClickEvent? {
        return selectFactory<String?, Event.ClickEvent>(
            currentStep,
            bridgeType,
            onBeginSetupStepCoronado = { SetupBridgeCoronadoEvents.SetupBridgeCoronadoGetHelpClick(it) },
            onBeginSetupStepCancri = { SetupBridgeCancriEvents.SetupBridgeCancriPageHelpClick(it) },
            onBeginSetupStepVenus = { SetupBridgeVenusEvents.SetupBridgeVenusGetHelpClick(it) }
        )?.invoke(buttonName)
    }
}
