package com.brabefen.luna.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.brabefen.luna.utils.doNothing0

/**
 * Each preview renders one Type of QuitConfirmationAlertDialog, so adding a Type needs its own
 * function here before it shows up in the preview pane.
 */
@Composable
@Preview
fun QuitDeviceInstallationAlertDialogPreview() {
    // Previews take no parameters, so both callbacks are filled with the shared doNothing0 instead
    // of real handlers. The same pair is reused by every preview below.
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceInstallation, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDeviceRegistrationAlertDialogPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceRegistration, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDeviceSetupAfterLockRegistrationPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterLockRegistration, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDeviceSetupAfterRegistrationPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDeviceSetupAlertDialogPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetup, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDeviceSetupBeforeRegistrationPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitDoorPositionSensorSetupAlertDialog() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitDoorPositionSensorSetup, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitFingerprintRegistrationAlertDialogPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitFingerprintRegistration, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitUnsavedChangesAlertDialogPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitUnsavedChanges, doNothing0, doNothing0)
}

@Composable
@Preview
fun QuitXmWifiSetupAlertDialogPreview() {
    QuitConfirmationAlertDialog.Compose(QuitConfirmationAlertDialog.Type.QuitXmWifiSetup, doNothing0, doNothing0)
}
