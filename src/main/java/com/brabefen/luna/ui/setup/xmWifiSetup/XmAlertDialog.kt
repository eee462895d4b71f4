/*
 * Builds the alert dialogs shown during Wi-Fi setup on top of PelneTroAlertDialog, holding no
 * state of its own. A caller picks a Type and passes confirm and dismiss callbacks to Compose,
 * which hands them to one helper per type. Each helper fills in the title, text, button labels and
 * DialogProperties from string resources. It then forwards everything to
 * StandardDesignQuitConfirmationAlertDialog, the single place that calls the design-library
 * dialog.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.brabefen.luna.R
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * HOW TO USE IT
 *
 *     XmAlertDialog.Compose(
 *         type = XmAlertDialog.Type.NoNearbyWifiAlertDialog,
 *         onConfirm = { println("Yes") },
 *         onDismiss = { println("No") }
 *     )
 */

object XmAlertDialog {
    /**
     * Each constant maps to exactly one helper in Compose's exhaustive when, so adding a constant
     * requires a matching branch there.
     */
    enum class Type {
        FailedToConnectAlertDialog,
        NoNearbyWifiAlertDialog,
        WithoutPasswordDialog,
        WifiSetupInProgressAlertDialog,
    }

    @Composable
    fun Compose(
        type: Type,
        onConfirm: () -> Unit = doNothing0,
        onDismiss: () -> Unit = doNothing0
    ){
        // The in-progress type receives only onDismiss, so any onConfirm passed alongside it is
        // dropped.
        when (type) {
            Type.FailedToConnectAlertDialog -> failedToConnectAlertDialog(onConfirm, onDismiss)
            Type.NoNearbyWifiAlertDialog -> noNearbyWifiAlertDialog(onConfirm, onDismiss)
            Type.WithoutPasswordDialog -> withoutPasswordAlertDialog(onConfirm, onDismiss)
            Type.WifiSetupInProgressAlertDialog -> wifiSetupInProgressAlertDialog(onDismiss)
        }
    }

    /**
     * Defaults are resolved during composition: both button labels come from string resources, and
     * onThird defaults to the onConfirm argument. A dismiss request such as a back press therefore
     * runs the confirm callback unless the caller passes another lambda or null.
     */
    @Composable
    fun StandardDesignQuitConfirmationAlertDialog(
        title: String,
        text: String?,
        confirmText: String? = stringResource(R.string.ui_default_confirmation),
        onConfirm: () -> Unit = doNothing0,
        dismissText: String? = stringResource(R.string.ui_default_cancel),
        onDismiss: () -> Unit = doNothing0,
        onThird: (() -> Unit)? = onConfirm,
        properties: DialogProperties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        )
    ) {
        // onThird is the only input routed to onDismissRequest, and a null value is replaced with
        // doNothing0.
        PelneTroAlertDialog(
            title = title,
            text = text,
            confirmText = confirmText,
            dismissText = dismissText,
            properties = properties,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            onDismissRequest = onThird ?: doNothing0,
        )
    }



    /**
     * Only the dismiss label is overridden, to the try-again text. The confirm label and the
     * properties keep the wrapper defaults, so a dismiss request here runs onConfirm.
     */
    @Composable
    fun failedToConnectAlertDialog(
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        StandardDesignQuitConfirmationAlertDialog(
            title = stringResource(
                R.string.failed_to_connect_dialog_title,
            ),
            text = stringResource(
                R.string.failed_to_connect_dialog_text,
            ),
            onConfirm = onConfirm,
            dismissText = stringResource(
                R.string.wifi_dialog_try_again,
            ),
            onDismiss = onDismiss,
        )
    }

    /**
     * Besides the default outside-tap setting, this helper also sets dismissOnBackPress to false.
     * The confirm button reuses the main menu delete label.
     */
    @Composable
    fun noNearbyWifiAlertDialog(
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        StandardDesignQuitConfirmationAlertDialog(
            title = stringResource(
                R.string.wifi_dialog_no_wifi,
            ),
            text = stringResource(
                R.string.wifi_dialog_no_nearby_logo,
            ),
            confirmText = stringResource(
                R.string.main_menu_delete,
            ),
            onConfirm = onConfirm,
            dismissText = stringResource(
                R.string.wifi_dialog_try_again,
            ),
            onDismiss = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            )
        )
    }

    /**
     * No onConfirm is passed, so onConfirm and onThird both fall back to doNothing0. A dismiss
     * request therefore calls doNothing0 rather than onDismiss.
     */
    @Composable
    fun wifiSetupInProgressAlertDialog(
        onDismiss: () -> Unit ,
    ) {
        StandardDesignQuitConfirmationAlertDialog(
            title = stringResource(
                R.string.wifi_dialog_quit_title,
            ),
            text = stringResource(
                R.string.wifi_dialog_quit_text,
            ),
            confirmText = null,
            dismissText = stringResource(
                R.string.small_button_ok,
            ),
            onDismiss = onDismiss
        )
    }

    /**
     * The properties passed here match the wrapper's defaults field for field, so the result is
     * the same as omitting them. The dismiss button uses the continue label.
     */
    @Composable
    fun withoutPasswordAlertDialog(
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        StandardDesignQuitConfirmationAlertDialog(
            title = stringResource(
                R.string.wifi_dialog_suspect_network_title,
            ),
            text = stringResource(
                R.string.wifi_dialog_suspect_network_text,
            ),
            onConfirm = onConfirm,
            dismissText = stringResource(
                R.string.ui_default_continue,
            ),
            onDismiss = onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            )
        )
    }
}
