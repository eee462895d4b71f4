/*
 * Shows one of several quit confirmations in Jetpack Compose, chosen by a Type value. Compose
 * routes each Type to a builder that supplies string resources and passes the caller's cancel and
 * quit callbacks through unchanged, and the invoke operator lets setup screens call the object
 * directly with the quit callback first. Builders take one of two shapes: the full-width
 * PelneTroAlertDialog wrapper in standardDesignQuitConfirmationAlertDialog, or the compact
 * PelneTroAlert with a secondary and a primary button. Nothing here holds state, so whether a
 * dialog is on screen depends only on whether the caller keeps composing it after a callback runs.
 */
package com.brabefen.luna.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import com.brabefen.luna.R
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * Stateless holder whose members are the Type enum and composable functions, so it needs no setup
 * before use.
 */
object QuitConfirmationAlertDialog {

    /**
     * One value per flow that can be left midway; Compose's when has one branch per value, so a
     * new value needs its own branch and builder.
     */
    enum class Type {
        QuitDeviceRegistration,
        QuitDeviceInstallation,
        QuitDeviceSetup,
        QuitDeviceSetupBeforeRegistration,
        QuitDeviceSetupAfterRegistration,
        QuitDeviceSetupAfterLockRegistration,
        QuitFingerprintRegistration,
        QuitXmWifiSetup,
        QuitDoorPositionSensorSetup,
        QuitUnsavedChanges
    }

    /**
     * Emits exactly one dialog per composition by dispatching on type. Which button each callback
     * reaches depends on the builder family: the compact PelneTroAlert builders or the
     * standard-design builders described at standardDesignQuitConfirmationAlertDialog.
     */
    @Composable
    fun Compose(
        type: Type,
        onCancel: () -> Unit,
        onQuit: () -> Unit,
    ) {
        when (type) {
            Type.QuitDeviceRegistration -> quitDeviceRegistrationAlertDialog(onCancel, onQuit)
            Type.QuitDeviceInstallation -> quitDeviceInstallationAlertDialog(onCancel, onQuit)
            Type.QuitDeviceSetup -> quitDeviceSetupAlertDialog(onCancel, onQuit)
            Type.QuitDeviceSetupBeforeRegistration -> quitDeviceSetupBeforeRegistrationAlertDialog(onCancel, onQuit)
            Type.QuitDeviceSetupAfterRegistration -> quitDeviceSetupAfterRegistrationAlertDialog(onCancel, onQuit)
            Type.QuitDeviceSetupAfterLockRegistration -> quitDeviceSetupAfterLockRegistrationAlertDialog(onCancel, onQuit)
            Type.QuitFingerprintRegistration -> quitFingerprintRegistrationAlertDialog(onCancel, onQuit)
            Type.QuitXmWifiSetup -> quitXmWifiSetupAlertDialog(onCancel, onQuit)
            Type.QuitDoorPositionSensorSetup -> quitDoorPositionSensorSetupAlertDialog(onCancel, onQuit)
            Type.QuitUnsavedChanges -> quitUnsavedChangesAlertDialog(onCancel, onQuit)
        }
    }

    /** The confirmation as the setup screens call it: quitting leaves, continuing stays. */
    @Composable
    operator fun invoke(type: Type, onQuitLuna: () -> Unit, onContinue: () -> Unit) =
        Compose(type = type, onCancel = onContinue, onQuit = onQuitLuna)

    /**
     * Standard-design builders like this one pass onCancel as onConfirm and onQuit as onDismiss.
     * So onCancel runs from the right button and, through the onNeutral default, from any dismiss
     * request, while onQuit runs from the left button.
     */
    @Composable
    fun quitDeviceRegistrationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) =
        standardDesignQuitConfirmationAlertDialog(
            title = stringResource(R.string.do_you_want_to_quit_the_registration),
            text = stringResource(R.string.lock_registration_will_be_aborted),
            onConfirm = onCancel,
            onDismiss = onQuit
        )

    /**
     * Same wiring as the registration builder; only the title and body differ, and the default
     * quit_confirm and continue1 button texts apply.
     */
    @Composable
    fun quitDeviceInstallationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) =
        standardDesignQuitConfirmationAlertDialog(
            title = stringResource(R.string.do_you_want_to_leave_the_lock_setup),
            text = stringResource(R.string.you_can_continue_once_the_lock_setup_is_complete),
            onConfirm = onCancel,
            onDismiss = onQuit
        )

    /**
     * Also keeps the default button texts and the default DialogProperties, which turns off the
     * platform default width.
     */
    @Composable
    fun quitDeviceSetupAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) =
        standardDesignQuitConfirmationAlertDialog(
            title = stringResource(R.string.do_you_want_to_leave_device_setup),
            text = stringResource(R.string.you_can_finalise_setup_at_anytime),
            onConfirm = onCancel,
            onDismiss = onQuit
        )

    /**
     * The PelneTroAlert dialogs wire onCancel to the negative button and onQuit to the positive
     * button.
     */
    @Composable
    fun quitDeviceSetupBeforeRegistrationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) = PelneTroAlert(
            title = stringResource(R.string.setup_lock),
            text = stringResource(R.string.are_you_sure_you_want_to_quit_lock_setup),
            secondaryText = stringResource(R.string.dialog_cancel),
            onSecondaryClick = onCancel,
            primaryText = stringResource(R.string.quit),
            onPrimaryClick = onQuit,
        )

    /**
     * The four builders titled setup_lock share their title and both button texts, so the body
     * string is the only thing that tells them apart on screen.
     */
    @Composable
    fun quitDeviceSetupAfterRegistrationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) = PelneTroAlert(
        title = stringResource(R.string.setup_lock),
        text = stringResource(R.string.are_you_sure_you_want_to_quit_registration_lock),
        secondaryText = stringResource(R.string.dialog_cancel),
        onSecondaryClick = onCancel,
        primaryText = stringResource(R.string.quit),
        onPrimaryClick = onQuit,
    )

    @Composable
    fun quitDeviceSetupAfterLockRegistrationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) = PelneTroAlert(
        title = stringResource(R.string.setup_lock),
        text = stringResource(R.string.are_you_sure_you_want_to_quit_door_position_sensor_installation) ,
        secondaryText = stringResource(R.string.dialog_cancel),
        onSecondaryClick = onCancel,
        primaryText = stringResource(R.string.quit),
        onPrimaryClick = onQuit,
    )

    @Composable
    fun quitDoorPositionSensorSetupAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) = PelneTroAlert(
        title = stringResource(R.string.setup_lock),
        text = stringResource(R.string.are_you_sure_you_want_to_quit_device_setup) ,
        secondaryText = stringResource(R.string.dialog_cancel),
        onSecondaryClick = onCancel,
        primaryText = stringResource(R.string.quit),
        onPrimaryClick = onQuit,
    )

    /**
     * Uses every default of the standard design, so a dismiss request here also ends in onCancel
     * rather than onQuit.
     */
    @Composable
    fun quitFingerprintRegistrationAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) =
        standardDesignQuitConfirmationAlertDialog(
            title = stringResource(R.string.do_you_want_to_quit_fingerprint_registration),
            text = stringResource(R.string.are_you_sure_you_want_to_quit_fingerprint_registration),
            onConfirm = onCancel,
            onDismiss = onQuit
        )

    /**
     * The only builder that overrides dismissText and properties. The left button, which calls
     * onQuit, shows xm_wifi_setup_continue. Because dismissOnClickOutside is false, a tap outside
     * does not close this dialog, though other dismiss requests such as back press still reach
     * onCancel through onNeutral.
     */
    @Composable
    fun quitXmWifiSetupAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) =
        standardDesignQuitConfirmationAlertDialog(
            title = stringResource(R.string.are_you_sure_you_want_to_quit),
            text = stringResource(R.string.you_can_set_up_the_admin_pass_code),
            onConfirm = onCancel,
            onDismiss = onQuit,
            dismissText = stringResource(R.string.xm_wifi_setup_continue),
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        )

    /**
     * Uses a block body because the two button strings are read first. The quit string serves as
     * both the title and the primary button text, so the two always match.
     */
    @Composable
    fun quitUnsavedChangesAlertDialog(onCancel: () -> Unit, onQuit: () -> Unit) {
        val onDismissText = stringResource(R.string.dialog_cancel)
        val onConfirmText = stringResource(R.string.quit)
        PelneTroAlert(
            title =  onConfirmText,
            text =  stringResource(R.string.settings_for_this_lock_have_been_changed),
            secondaryText = onDismissText,
            onSecondaryClick = onCancel,
            primaryText = onConfirmText,
            onPrimaryClick = onQuit,
        )

    }

    /**
     * Maps its parameters onto PelneTroAlertDialog: confirm becomes the right button, dismiss
     * becomes the left button, and onNeutral feeds onDismissRequest. Default texts are read from
     * resources on each call. onNeutral defaults to whatever onConfirm argument was passed, so
     * callers that omit it get the confirm action on dismiss. A null confirmText becomes an empty
     * string, while a null dismissText is passed on as null. An explicit null onNeutral makes
     * dismiss requests do nothing.
     */
    @Composable
    fun standardDesignQuitConfirmationAlertDialog(
        title: String,
        text: String,
        confirmText: String? = stringResource(R.string.quit_confirm),
        onConfirm: () -> Unit = doNothing0,
        dismissText: String? = stringResource(R.string.continue1),
        onDismiss: () -> Unit = doNothing0,
        onNeutral: (() -> Unit)? = onConfirm,
        properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false)

        ) =
        PelneTroAlertDialog(
            title = title,
            text = text,
            rightButtonText = confirmText.orEmpty(),
            onRightClick = onConfirm,
            leftButtonText = dismissText,
            onLeftClick = onDismiss,
            onDismissRequest = onNeutral ?: doNothing0,
            properties = properties
        )
}

/**
 * Each preview renders one Type through Compose with doNothing0 for both callbacks, so the buttons
 * do nothing in the preview pane.
 */
@Composable
@Preview
fun QuitDeviceInstallationAlertDialogPreview() {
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

/**
 * Renders the door position sensor variant, whose body text comes from
 * quitDoorPositionSensorSetupAlertDialog.
 */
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
