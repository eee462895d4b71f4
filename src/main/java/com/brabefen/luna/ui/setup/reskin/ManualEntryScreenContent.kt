/*
 * Builds the composable body of the manual serial number entry screen by handing
 * ManualSerialNumberEntryScreen.MainScreen a private handler for each user action. Four of the
 * handlers first pass a ManualEntryScreenEvent to onEvent and then log the matching
 * EnterSerialNumberPage analytic event. The quit handler does not emit an event. Instead it sets
 * the caller-owned quitDialogShown state through SerialNumberCollectorNavigation. The typed text
 * lives in serialNumberState, which the caller also owns, and isBackEnabled only controls
 * showSecondary.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.common.qrscan.model.EnterSerialNumberPageEvents

/**
 * Content of the manual serial number entry screen, forwarding its events and logging them.
 */
internal fun ManualEntryScreenContent(
    serialNumberState: MutableState<String>,
    onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    isBackEnabled: Boolean,
    quitDialogShown: MutableState<Boolean>
): @Composable () -> Unit = {


    ManualSerialNumberEntryScreen.MainScreen(
        serialNumberInputTextState = serialNumberState,
        onBackClicked = {
            onBackClicked(onEvent)
        },
        onContinueClicked = { sn, source ->
            onSerialNumberEntered(onEvent, sn, source)
        },
        onHelpClicked = { source ->
            onHelpFindSerialNumberClicked(onEvent, source)
        },
        onHelpMeFindQRCodeButtonClick = {
            onProductSelectorClicked(onEvent, it)
        },
        onQuitClicked = {
            onQuitClicked(quitDialogShown)
        },
        showSecondary = isBackEnabled
    )
}


/**
 * Sends RequestToReturnToPreviousScreen. Unlike the other logged clicks, its analytic event
 * carries no button name.
 */
private fun onBackClicked(onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit) {
    onEvent.invoke(
        SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestToReturnToPreviousScreen
    )
    DeviceSetupAnalytic.log(
        event = EnterSerialNumberPageEvents.EnterSerialNumberPageBackClick()
    )
}

private fun onSerialNumberEntered(
    onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    serialNumber: String, buttonName: String
) {
    // Forwards the serial number exactly as MainScreen supplies it, with no trimming or validation
    // here. buttonName (the source reported by MainScreen) goes only into the analytic event.
    onEvent.invoke(
        SerialNumberCollectorNavigation.ManualEntryScreenEvent.SerialnumberEntered(
            serialNumber
        )
    )
    DeviceSetupAnalytic.log(
        event = EnterSerialNumberPageEvents.EnterSerialNumberPageContinueClick(
            button = buttonName
        )
    )
}

private fun onHelpFindSerialNumberClicked(
    onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    buttonName: String
) {
    // Only requests the help destination. The source of the click is recorded solely in the log
    // call below.
    onEvent.invoke(
        SerialNumberCollectorNavigation.ManualEntryScreenEvent.HelpFindSerialNumber
    )
    DeviceSetupAnalytic.log(
        event = EnterSerialNumberPageEvents.EnterSerialNumberPageHelpMeFindSNClick(
            button = buttonName
        )
    )
}

private fun onProductSelectorClicked(
    onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    buttonName: String
) {
    // Reached from onHelpMeFindQRCodeButtonClick, whose lambda argument arrives as buttonName, and
    // asks the caller for the device selector.
    onEvent.invoke(
        SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestDeviceSelector
    )
    DeviceSetupAnalytic.log(
        event = EnterSerialNumberPageEvents.EnterSerialNumberPageUseProductSelectorClick(
            button = buttonName
        )
    )
}

private fun onQuitClicked(quitDialogShown: MutableState<Boolean>) {

    // Sets the shared dialog flag to true rather than navigating, so the caller decides how the
    // quit dialog is shown.
    SerialNumberCollectorNavigation.setQuitDialogShown(quitDialogShown, true)
    DeviceSetupAnalytic.log(
        event = EnterSerialNumberPageEvents.EnterSerialNumberPageQuitClick()
    )

}
